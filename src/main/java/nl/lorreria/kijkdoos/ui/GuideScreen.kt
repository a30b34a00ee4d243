/*
 * TV guide of one channel: its full EPG (Repo.fullEpg) in server time, opened at the programme on
 * air. Past programmes play from the archive channel (Repo.archiveChannelFor) through
 * Repo.catchupUrl; the one on air plays live. ProgramRow draws one programme.
 */
package nl.lorreria.kijkdoos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay
import nl.lorreria.kijkdoos.data.EpgEntry
import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.Tile
import nl.lorreria.kijkdoos.ui.theme.Lux

/**
 * Loads the EPG and the archive channel as one pair and keeps a clock in epoch seconds. It passes
 * both, with the server zone and today's date in that zone, to GuideItem, whose result draws each
 * programme row. onPlay receives a stream URL and a title; onPlayChannel receives the channel tile
 * itself for the programme on air.
 */
@Composable
fun GuideScreen(channel: Tile, onBack: () -> Unit, onPlay: (String, String) -> Unit, onPlayChannel: (Tile) -> Unit) {
    val st = rememberLoad(channel) { Repo.fullEpg(channel.id) to Repo.archiveChannelFor(channel) }
    // Current time in epoch seconds, moved on every 30 seconds so the rows change kind as programmes end.
    val now = produceState(System.currentTimeMillis() / 1000) {
        // The first value is the time at composition, so the first update comes 30 seconds later;
        // produceState cancels the loop when the screen leaves composition.
        while (true) { delay(30_000); value = System.currentTimeMillis() / 1000 }
    }
    // Read on every recomposition; it decides both the clock times shown and which calendar day
    // counts as today.
    val zone = Repo.getServerZone()
    val name = channelName(channel.name)
    Column(Modifier.fillMaxSize().background(Lux.black)) {
        BackBar("Tv-gids · $name", onBack)
        LoadView(st) { (epg, archive) ->
            if (epg.isEmpty()) Text("Geen programmagegevens voor deze zender.", color = Lux.textMuted, modifier = Modifier.padding(24.dp))
            // Opens at the first programme that has not ended. With ends at 10:00, 11:00 and 12:00
            // and now 10:30, the index is 1. When every programme has ended, indexOfFirst gives
            // -1, which is clamped to 0. The index counts only when the list state is first
            // remembered, so later clock ticks do not scroll the list.
            val list = rememberLazyListState(epg.indexOfFirst { it.end > now.value }.coerceAtLeast(0))
            // The catch-up URL is built only on a replay click, from the archive tile and the
            // programme the row passes back. Its title reads as channel name, a dot and the
            // programme title, for example "Zender · Nieuws".
            val row = GuideItem(epg, archive, zone, LocalDate.now(zone), { t, p -> onPlay(Repo.catchupUrl(t, p), "$name · ${p.title}") }, channel, onPlayChannel, now)
            // Each item calls the GuideItem result with its LazyItemScope and its index.
            LazyColumn(Modifier.fillMaxSize(), list) { items(epg.size) { row(this, it) } }
        }
    }
}

private val clock = DateTimeFormatter.ofPattern("HH:mm")
private val day = DateTimeFormatter.ofPattern("EEE d MMM", Locale.forLanguageTag("nl-NL"))

/** One programme: times (with the day when it is not today), title and description, and a live or replay action. */
@Composable
internal fun ProgramRow(p: EpgEntry, kind: ProgramKind, now: Long, zone: ZoneId, hasArchive: Boolean, onPlayClick: () -> Unit, onWatchLiveClick: () -> Unit) {
    val start = Instant.ofEpochSecond(p.start).atZone(zone)
    val sameDay = start.toLocalDate() == Instant.ofEpochSecond(now).atZone(zone).toLocalDate()
    // A programme that does not start today in the zone gets a Dutch day prefix (weekday, day and
    // month) followed by two spaces. Only the start decides, so a programme that starts today and
    // ends after midnight has no prefix.
    val time = (if (sameDay) "" else day.format(start) + "  ") + clock.format(start) + " – " + clock.format(Instant.ofEpochSecond(p.end).atZone(zone))
    val past = kind == ProgramKind.PAST || kind == ProgramKind.PAST_PLAYABLE
    Row(
        Modifier.fillMaxWidth().hoverRow(when (kind) { ProgramKind.PAST_PLAYABLE -> onPlayClick; ProgramKind.NOW -> onWatchLiveClick; else -> null })
            .padding(horizontal = 24.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(time, color = if (kind == ProgramKind.NOW) Lux.gold else Lux.textMuted, style = MaterialTheme.typography.labelLarge, modifier = Modifier.width(230.dp))
        Column(Modifier.weight(1f).widthIn(max = 900.dp)) {
            Text(p.title, color = if (past) Lux.textMuted else Lux.text, style = MaterialTheme.typography.titleSmall)
            p.description?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = Lux.textMuted, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            // The end > start guard keeps the division off a zero or negative length. Progress is
            // the elapsed share: start 1000, end 4600 and now 2800 give 1800 / 3600 = 0.5.
            if (kind == ProgramKind.NOW && p.end > p.start) LinearProgressIndicator(
                progress = { (now - p.start).toFloat() / (p.end - p.start) },
                modifier = Modifier.padding(top = 6.dp).fillMaxWidth().height(3.dp), color = Lux.liveRed, trackColor = Lux.cardHigh,
            )
        }
        when (kind) {
            ProgramKind.NOW -> Button(onClick = onWatchLiveClick) { Text("Kijk live") }
            ProgramKind.PAST_PLAYABLE -> OutlinedButton(onClick = onPlayClick) {
                Icon(Icons.Default.PlayArrow, null); Text("Terugkijken")
            }
            // The note appears only when the channel has an archive; a past programme without one
            // gets no action, and neither does a future one.
            ProgramKind.PAST -> if (hasArchive) Text("Niet terug te kijken", color = Lux.textMuted, style = MaterialTheme.typography.labelSmall)
            ProgramKind.FUTURE -> {}
        }
    }
}
