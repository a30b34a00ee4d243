/*
 * Draws one season chip per list index and marks it selected when its number equals activeSeason.
 * Clicking the chip passes that number and the shared season state to seasonSelect.
 */
package nl.lorreria.kijkdoos.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class BrowserPanelSeasonContent(
    private val items: List<Int>,
    private val activeSeason: Int,
    private val seasonState: MutableState<Int>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        receiver: LazyItemScope,
        index: Int,
    ) {
        val season = items[index]
        val selected = (season == activeSeason)
        // The remembered click handler is keyed on the season number alone, so it keeps the
        // seasonState it captured first.
        FilterChip(
            selected = selected,
            onClick = remember(season) { seasonSelect(season, seasonState) },
            label = {
                seasonLabel(season)
            },
        )
    }
}
