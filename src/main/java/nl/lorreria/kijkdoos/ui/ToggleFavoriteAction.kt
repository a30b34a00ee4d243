/*
 * Toggles the favorite state of tile t in Repo under the content type given at construction.
 */
package nl.lorreria.kijkdoos.ui

import nl.lorreria.kijkdoos.data.ContentType
import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.Tile

internal class ToggleFavoriteAction(
    private val type: ContentType,
    private val t: Tile,
) : () -> Unit {
    override fun invoke() {
                    Repo.toggleFavorite(type, t)
                }
}
