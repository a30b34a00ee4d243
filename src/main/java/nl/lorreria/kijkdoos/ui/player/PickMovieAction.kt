/*
 * A click handler that passes its one fixed tile to a movie-pick callback each time it is invoked.
 */
package nl.lorreria.kijkdoos.ui.player

import nl.lorreria.kijkdoos.data.Tile

/** A title click: hands the picked tile on. */
internal class PickMovieAction(
    private val onPickMovie: (Tile) -> Unit,
    private val item: Tile,
) : () -> Unit {
    override fun invoke() {
        onPickMovie(item)
    }
}
