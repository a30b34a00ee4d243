/*
 * Toggles the channel's favorite state in Repo, always under the LIVE content type.
 */
package nl.lorreria.kijkdoos.ui

import nl.lorreria.kijkdoos.data.ContentType
import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.Tile

internal class ToggleLiveFavoriteAction(
    private val ch: Tile,
) : () -> Unit {
    override fun invoke() {
            Repo.toggleFavorite(ContentType.LIVE, ch)
        }
}
