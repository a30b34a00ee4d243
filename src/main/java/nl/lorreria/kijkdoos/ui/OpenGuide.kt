/*
 * Click handler that passes the favorite, converted to a tile, to the guide callback.
 */
package nl.lorreria.kijkdoos.ui

import nl.lorreria.kijkdoos.data.Favorite
import nl.lorreria.kijkdoos.data.Tile

internal class OpenGuide(
    private val onGuide: (Tile) -> Unit,
    private val favorite: Favorite,
) : () -> Unit {
    override fun invoke() = onGuide(favorite.toTile())
}
