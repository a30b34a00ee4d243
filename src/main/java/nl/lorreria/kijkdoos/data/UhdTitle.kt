package nl.lorreria.kijkdoos.data

/** A UHD tile together with the category it was found in, if any. */
class UhdTitle(val tile: Tile, val category: String?)
