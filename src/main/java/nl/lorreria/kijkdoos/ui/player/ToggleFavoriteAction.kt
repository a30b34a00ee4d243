/*
 * A click handler that flips one tile's favorite state for one content type by delegating to the
 * repo; it keeps no state of its own.
 */
package nl.lorreria.kijkdoos.ui.player

import nl.lorreria.kijkdoos.data.ContentType
import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.Tile

/** A favorite star click: toggles [item] as a favorite for [type]. */
internal class ToggleFavoriteAction(
    private val type: ContentType,
    private val item: Tile,
) : () -> Unit {
    override fun invoke() {
        Repo.toggleFavorite(type, item)
    }
}
