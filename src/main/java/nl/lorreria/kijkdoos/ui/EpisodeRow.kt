/*
 * Renders one episode row of a lazy list, chosen by index into items. Each call builds the
 * episode's stream URL through Repo and reads the saved position for that URL, then shows a
 * thumbnail with play icon and progress bar beside the number, name, duration, resume time and
 * plot. The row's hoverRow action records the episode as now playing and passes the URL and a
 * display title to onPlay. A lazy list's item content calls an instance with its scope and index.
 */
package nl.lorreria.kijkdoos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import nl.lorreria.kijkdoos.data.Episode
import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.ShowDetail
import nl.lorreria.kijkdoos.data.WatchEntry
import nl.lorreria.kijkdoos.ui.theme.Lux

/** Lijstitem voor één aflevering: thumbnail met voortgangsbalk, titel, duur en plot. */
class EpisodeRow(
    private val items: List<Episode>,
    private val season: Int,
    private val show: ShowDetail,
    private val onPlay: (String, String) -> Unit,
    private val title: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val e = items[index]; val url = Repo.episodeUrl(e.id, e.containerExt)
        // A value of zero or less counts as not started, which hides both the progress bar and the
        // resume text.
        val saved = Repo.savedPosition(url)
        // Season 1, episode 3 gives "S01E03 · " followed by the episode name.
        val label = "S%02dE%02d · %s".format(season, e.number, episodeName(e))
        Row(
            modifier = Modifier.widthIn(max = 980.dp).fillMaxWidth().hoverRow {
                // The caption joins the show title and label, such as title "X" giving "X · S01E03
                // · name".
                Repo.nowPlaying = WatchEntry.forEpisode(show, e, url, label)
                onPlay(url, "$title · $label")
            }.padding(horizontal = 40.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(modifier = Modifier.width(200.dp).aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(10.dp)).background(Lux.card)) {
                // When the episode has no still thumbnail, the show's poster thumbnail is used.
                AsyncImage(model = stillThumb(e.image) ?: posterThumb(show.cover), contentDescription = null,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                Icon(Icons.Default.PlayArrow, null, modifier = Modifier.align(Alignment.Center).size(32.dp)
                    .clip(RoundedCornerShape(50)).background(Color(0x99000000)).padding(5.dp), tint = Lux.text)
                // A missing duration gives 0, which suppresses the bar.
                val total = e.duration?.let(::parseClock) ?: 0L
                // With saved 300 and total 1200 the bar fills 0.25, and coerceIn keeps it at 1
                // when saved exceeds total.
                if (saved > 0 && total > 0) LinearProgressIndicator(progress = { (saved.toFloat() / total).coerceIn(0f, 1f) },
                    modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(3.dp),
                    color = Lux.gold, trackColor = Color(0x66FFFFFF))
            }
            // weight(1f) gives the text all width left after the 200 dp thumbnail and spacing.
            Column(modifier = Modifier.weight(1f)) {
                Text("%d. %s".format(e.number, episodeName(e)), color = Lux.text,
                    style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // With both parts present, the result reads as the duration, two-space dot
                // separator, then the resume time; with neither, it is empty and the line is
                // skipped.
                val sub = listOfNotNull(e.duration, if (saved > 0) "bezig: ${formatTime(saved)}" else null)
                    .joinToString("  ·  ")
                if (sub.isNotEmpty()) Text(sub, color = Lux.textMuted,
                    style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 2.dp))
                // The plot line appears only when plot is non-null.
                e.plot?.let { Text(it, color = Lux.textMuted, style = MaterialTheme.typography.bodySmall,
                    maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp)) }
            }
        }
    }
}
