/*
 * Pairs an optional title with an ordered list of tiles.
 */
package nl.lorreria.kijkdoos.data

data class TileGroup(val title: String?, val tiles: List<Tile>)
