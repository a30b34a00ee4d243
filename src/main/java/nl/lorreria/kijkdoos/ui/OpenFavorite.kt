/*
 * Click handler that converts a stored favorite to a tile and opens it under the content type
 * given at construction.
 */
package nl.lorreria.kijkdoos.ui

import nl.lorreria.kijkdoos.data.ContentType
import nl.lorreria.kijkdoos.data.Favorite
import nl.lorreria.kijkdoos.data.Tile

internal class OpenFavorite(
    private val onOpenTile: (ContentType, Tile) -> Unit,
    private val type: ContentType,
    private val favorite: Favorite,
) : () -> Unit {
    override fun invoke() = onOpenTile(type, favorite.toTile())
}
