/*
 * Draws one entry of a program guide list. A lazy list calls this object with a row index, and it
 * sorts the program at that index against the current time held in a shared State. It then draws
 * the row and a divider below it. Reading nowState.value here makes the row redraw whenever that
 * time changes.
 */
package nl.lorreria.kijkdoos.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.time.LocalDate
import java.time.ZoneId

import nl.lorreria.kijkdoos.data.EpgEntry
import nl.lorreria.kijkdoos.data.Tile
import nl.lorreria.kijkdoos.ui.theme.Lux

internal class GuideItem(private val items: List<EpgEntry>, private val archive: Tile?, private val zone: ZoneId, private val today: LocalDate, private val onPlay: (Tile, EpgEntry) -> Unit, private val channel: Tile, private val onWatchLive: (Tile) -> Unit, private val nowState: State<Long>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                val p = items[index]; val now = nowState.value
                // The past cases are checked before the live case, so an end equal to now counts
                // as past. For example, with start 100 and end 200, now 150 gives NOW and now 200
                // gives PAST.
                val kind = when {
                    p.end <= now && p.hasArchive && archive != null -> ProgramKind.PAST_PLAYABLE
                    p.end <= now -> ProgramKind.PAST
                    p.start <= now -> ProgramKind.NOW
                    else -> ProgramKind.FUTURE
                }
                // When archive is null the click does nothing, so onPlay only ever receives a
                // non-null tile.
                val onPlayClick = remember(archive, p, zone, today, onPlay, channel) { { archive?.let { t -> onPlay(t, p) }; Unit } }
                val onWatchLiveClick = remember(onWatchLive, channel) { { onWatchLive(channel); Unit } }
                ProgramRow(p, kind, now, zone, archive != null, onPlayClick, onWatchLiveClick)
                HorizontalDivider(modifier = Modifier.padding(horizontal = 24.dp), color = Lux.line)
    }
}
