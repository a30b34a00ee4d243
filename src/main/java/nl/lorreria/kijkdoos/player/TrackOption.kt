/*
 * One selectable track: an id, its label and whether it is chosen.
 */
package nl.lorreria.kijkdoos.player

data class TrackOption(val id: Int, val label: String, val selected: Boolean)
