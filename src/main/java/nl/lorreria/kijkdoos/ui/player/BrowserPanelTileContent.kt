/*
 * Renders the browser list row at an index as either a compact channel row or a compact title row,
 * choosing the form from the shared kindState. For every row it reads the favorite flag
 * from Repo using the panel's content type and the tile id. Each click handler comes from a helper
 * and is remembered against the values it captures, so recomposition reuses it until those values
 * change. Series clicks hand the shared job, loading, season, open-show and error state holders to
 * seriesOpen.
 */
package nl.lorreria.kijkdoos.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import nl.lorreria.kijkdoos.data.ContentType
import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.Tile

internal class BrowserPanelTileContent(
    private val items: List<Tile>,
    private val type: ContentType,
    private val currentLiveId: String?,
    private val onPickLive: (List<Tile>, Tile) -> Unit,
    private val base: List<Tile>,
    private val onPickMovie: (Tile) -> Unit,
    private val scope: CoroutineScope,
    private val kindState: MutableState<Kind>,
    private val showJobState: MutableState<Job?>,
    private val showLoadingState: MutableState<Boolean>,
    private val seasonState: MutableState<Int>,
    private val openShowState: MutableState<Tile?>,
    private val loadErrorState: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        receiver: LazyItemScope,
        index: Int,
    ) {
        // The list is indexed directly, so index must be within items; an index past the end throws.
        val item = items[index]
        val isFav = Repo.isFavorite(type, item.id)
        when (kindState.value) {
            // Only live rows carry a selected flag, which is true when the tile id equals
            // currentLiveId; the pick helper also receives the base list along with the tile.
            Kind.LIVE -> CompactChannelRow(
                tile = item,
                selected = (item.id == currentLiveId),
                isFav = isFav,
                onClick = remember(onPickLive, base, item) { liveChannelPick(onPickLive, base, item) },
                onToggleFav = remember(type, item) { favoriteToggle(type, item) },
            )
            // Film and series rows share the title row form and differ only in their click
            // handler.
            Kind.FILMS -> CompactTitleRow(
                tile = item,
                isFav = isFav,
                onClick = remember(onPickMovie, item) { moviePick(onPickMovie, item) },
                onToggleFav = remember(type, item) { favoriteToggle(type, item) },
            )
            Kind.SERIES -> CompactTitleRow(
                tile = item,
                isFav = isFav,
                // Only the scope and the tile key this; the state holders stay the same across recompositions.
                onClick = remember(scope, item) {
                    seriesOpen(scope, showJobState, showLoadingState, item, seasonState, openShowState, loadErrorState)
                },
                onToggleFav = remember(type, item) { favoriteToggle(type, item) },
            )
        }
    }
}
