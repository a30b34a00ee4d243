/*
 * Same as ToggleFavorite but with the type fixed to LIVE, so callers pass only the favorite.
 */
package nl.lorreria.kijkdoos.ui

import nl.lorreria.kijkdoos.data.ContentType
import nl.lorreria.kijkdoos.data.Favorite
import nl.lorreria.kijkdoos.data.Repo

internal class ToggleLiveFavorite(
    private val favorite: Favorite,
) : () -> Unit {
    override fun invoke() { Repo.toggleFavorite(ContentType.LIVE, favorite.toTile()) }
}
