/*
 * Renders one selectable filter chip per source entry in a lazy list. The chip whose key equals
 * the current source is shown as selected. Clicks go to a sourceClick built from the shared state
 * holders.
 */
package nl.lorreria.kijkdoos.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import nl.lorreria.kijkdoos.data.Category
import nl.lorreria.kijkdoos.data.Tile

internal class SourceChip(
    private val items: List<Pair<String, String>>,
    private val source: String,
    private val sources: SnapshotStateMap<Kind, String>,
    private val reloadState: MutableIntState,
    private val kindState: MutableState<Kind>,
    private val queryState: MutableState<String>,
    private val categoryState: MutableState<Category?>,
    private val categoryItemsState: MutableState<List<Tile>?>,
    private val openShowState: MutableState<Tile?>,
    private val loadErrorState: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(receiver: LazyItemScope, index: Int) {
        // Each pair is read as key then label, and index must lie within items.
        val (key, label) = items[index]
        val selected = source == key
        // Remembered on source and key, so the handler is rebuilt only when either changes. The
        // state holders are not part of the keys.
        val onClick = remember(source, key) {
            sourceClick(source, key, sources, reloadState, kindState, queryState, categoryState, categoryItemsState, openShowState, loadErrorState)
        }
        FilterChip(
            selected = selected,
            onClick = onClick,
            label = { SourceChipLabel(label) },
        )
    }
}
