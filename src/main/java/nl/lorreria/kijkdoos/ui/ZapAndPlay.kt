/*
 * Click handler that makes all given channels the zap list in Repo, as tiles, and then plays the
 * chosen one.
 */
package nl.lorreria.kijkdoos.ui

import nl.lorreria.kijkdoos.data.Favorite
import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.Tile

internal class ZapAndPlay(
    private val channels: List<Favorite>,
    private val onPlayChannel: (Tile) -> Unit,
    private val favorite: Favorite,
) : () -> Unit {
    override fun invoke() {
        // Assigned before onPlayChannel runs.
        Repo.zapList = channels.map { it.toTile() }
        onPlayChannel(favorite.toTile())
    }
}
