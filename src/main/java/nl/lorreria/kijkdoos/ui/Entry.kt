package nl.lorreria.kijkdoos.ui

/** Screen paired with an [id]. */
class Entry(val id: Long, val screen: Screen)
