/*
 * Renders one live channel as a ChannelRow. invoke picks the Tile at the index and asks Repo
 * whether it is a LIVE favorite. It passes watch and guide actions that first store zapList in
 * Repo, then call onChannel or onGuide.
 */
package nl.lorreria.kijkdoos.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import nl.lorreria.kijkdoos.data.ContentType
import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.Tile

class ChannelItemContent(
    private val items: List<Tile>,
    private val zapList: List<Tile>,
    private val onChannel: (Tile) -> Unit,
    private val onGuide: (Tile) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
            val ch = items[index]
            // Read from Repo each time invoke runs, so it follows Repo's state rather than
            // anything stored in items.
            val favorite = Repo.isFavorite(ContentType.LIVE, ch.id)
            ChannelRow(
                t = ch,
                onWatch = ZapChannelAction(zapList, onChannel, ch),
                isFavorite = favorite,
                onToggleFavorite = ToggleLiveFavoriteAction(ch),
                onGuide = ZapGuideAction(zapList, onGuide, ch),
            )
        }
}
