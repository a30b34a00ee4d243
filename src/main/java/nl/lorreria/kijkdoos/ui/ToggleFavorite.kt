/*
 * Click handler that adds or removes the favorite in Repo under its content type, as a tile.
 */
package nl.lorreria.kijkdoos.ui

import nl.lorreria.kijkdoos.data.ContentType
import nl.lorreria.kijkdoos.data.Favorite
import nl.lorreria.kijkdoos.data.Repo

internal class ToggleFavorite(
    private val type: ContentType,
    private val favorite: Favorite,
) : () -> Unit {
    override fun invoke() { Repo.toggleFavorite(type, favorite.toTile()) }
}
