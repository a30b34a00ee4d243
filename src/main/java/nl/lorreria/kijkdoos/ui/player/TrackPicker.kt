/*
 * Shows a dialog for choosing the audio and subtitle track of a VlcEngine, plus a check for
 * whether there is any choice to offer. The caller passes the track lists with their current
 * selection already marked. A click on a row sends that track's id to the engine, and the radio
 * marks only move once the caller recomposes the dialog with new lists. Raw VLC labels are
 * shortened by tidyLabel before they are shown.
 */
package nl.lorreria.kijkdoos.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nl.lorreria.kijkdoos.player.TrackOption
import nl.lorreria.kijkdoos.player.VlcEngine

/**
 * Group 2 is the track name, so "Track 2 - [English]" yields "English".
 */
private val vlcTrackLabel = Regex("""^Track\s+(\d+)\s*-\s*\[(.+)]$""")

/**
 * One audio track and no subtitles gives false, because there is nothing to pick; even a single
 * subtitle track counts, since it can be switched on or off.
 */
fun hasTrackChoice(audio: List<TrackOption>, subtitles: List<TrackOption>): Boolean =
    audio.size > 1 || subtitles.isNotEmpty()

/** Strip de VLC-prefix van een spoorlabel; zonder naam valt het terug op de prefix met nummer. */
private fun tidyLabel(raw: String, fallbackPrefix: String): String {
    vlcTrackLabel.matchEntire(raw.trim())?.let { return it.groupValues[2] }
    // A bare "Track 3" becomes "Spoor 3" or "Ondertitel 3", depending on the prefix passed in.
    Regex("""^Track\s+(\d+)$""").matchEntire(raw.trim())?.let { return "$fallbackPrefix ${it.groupValues[1]}" }
    return raw.ifBlank { fallbackPrefix }
}

@Composable
fun TrackPickerDialog(
    engine: VlcEngine,
    audio: List<TrackOption>,
    subtitles: List<TrackOption>,
    onDismiss: () -> Unit,
) {
    // With an empty subtitle list this is also true, so the "Uit" row is then marked.
    val subtitlesOff = subtitles.none { it.selected }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Sluiten") } },
        title = { Text("Audio & ondertitels") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text("Audio", style = MaterialTheme.typography.titleSmall)
                if (audio.isEmpty()) {
                    Text("Geen audiosporen gevonden", style = MaterialTheme.typography.bodySmall)
                }
                audio.forEach { t ->
                    TrackRow(
                        label = tidyLabel(t.label, "Spoor"),
                        selected = t.selected,
                        onClick = { engine.setAudioTrack(t.id) },
                    )
                }
                Spacer(Modifier.height(16.dp))
                Text("Ondertitels", style = MaterialTheme.typography.titleSmall)
                // The off row passes -1 instead of a track id and is always listed, even when
                // there are no subtitle tracks.
                TrackRow("Uit", selected = subtitlesOff) { engine.setSubtitleTrack(-1) }
                subtitles.forEach { t ->
                    TrackRow(
                        label = tidyLabel(t.label, "Ondertitel"),
                        selected = t.selected,
                        onClick = { engine.setSubtitleTrack(t.id) },
                    )
                }
            }
        },
    )
}

@Composable
private fun TrackRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a null onClick the button only displays state, and the clickable Row handles the
        // tap.
        RadioButton(selected = selected, onClick = null)
        Spacer(Modifier.width(12.dp))
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}
