/*
 * Handles a card's favorite star by passing the tile and its content type to the repo's toggle;
 * the handler itself holds no state.
 */
package nl.lorreria.kijkdoos.ui.player

import nl.lorreria.kijkdoos.data.ContentType
import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.Tile

/** A card's favorite/unfavorite star click: toggles [item] for [type]. */
private class ToggleFavoriteTileAction(
    private val type: ContentType,
    private val item: Tile,
) : () -> Unit {
    override fun invoke() {
        Repo.toggleFavorite(type, item)
    }
}
