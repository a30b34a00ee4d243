/*
 * Renders one favorite channel row of a lazy list by index. Play, favorite-toggle and guide
 * actions are wired in as remembered handler objects. Favorite is fixed to true because every
 * entry comes from the favorites.
 */
package nl.lorreria.kijkdoos.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import nl.lorreria.kijkdoos.data.Favorite
import nl.lorreria.kijkdoos.data.Tile

// Rij voor een favoriet kanaal: ZapAndPlay zet de favorieten als zap-lijst
// en start het gekozen kanaal.
internal class FavoriteChannelItem(
    private val items: List<Any?>,
    private val channels: List<Favorite>,
    private val onPlayChannel: (Tile) -> Unit,
    private val onGuide: (Tile) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Expects the entry at index to be a Favorite; any other entry throws ClassCastException.
        val f = items[index] as Favorite
        val tile = f.toTile()
        ChannelRow(
            t = tile,
            onWatch =
                remember(channels, onPlayChannel, f) {
                    ZapAndPlay(channels, onPlayChannel, f)
                },
            isFavorite = true,
            onToggleFavorite = remember(f) { ToggleLiveFavorite(f) },
            onGuide = remember(onGuide, f) { OpenGuide(onGuide, f) },
        )
    }
}
