/*
 * A click handler that forwards a picked channel together with its source list.
 */
package nl.lorreria.kijkdoos.ui.player

import nl.lorreria.kijkdoos.data.Tile

/** A channel click: hand the list it came from (or an empty list) along
 *  with the picked channel. */
internal class PickLiveAction(
    private val onPickLive: (List<Tile>, Tile) -> Unit,
    private val base: List<Tile>?,
    private val item: Tile,
) : () -> Unit {
    override fun invoke() {
        // A null list is passed as an empty list, so the callback never receives null.
        onPickLive(base ?: emptyList(), item)
    }
}
