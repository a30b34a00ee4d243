/*
 * Turns player engine statistics into Dutch label/value rows and draws them as a scrollable
 * overlay. statRows returns one of three shapes: cast rows when casting is set, a single
 * placeholder when there is no stats snapshot yet, or the full local table built from EngineStats.
 * Small helpers format times, bitrates, codecs and channel counts. fmt uses the Dutch locale, so
 * decimals carry a comma, and the later trimming relies on that. StreamInfoPanel only renders the
 * rows it is given, so callers compute statRows and pass in the result.
 */
package nl.lorreria.kijkdoos.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import nl.lorreria.kijkdoos.player.EngineStats
import java.util.Locale

// Dutch number formatting (decimal comma) for stats values.
private val NL = Locale.forLanguageTag("nl-NL")

/**
 * Builds a pattern such as "%.2f" from decimals and applies it with the Dutch locale, so 29.97
 * with 2 decimals becomes "29,97".
 */
private fun Double.fmt(decimals: Int) = "%.${decimals}f".format(NL, this)

/** mm:ss / h:mm:ss. */
internal fun clock(ms: Long): String {
    // Truncates to whole seconds and clamps negatives to zero, so -500 ms shows "0:00".
    val s = (ms / 1000).coerceAtLeast(0)
    // From one hour up it switches to h:mm:ss. For example, 3,725,000 ms is 3725 s, giving
    // "1:02:05", while 125,000 ms gives "2:05".
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, (s % 3600) / 60, s % 60)
    else "%d:%02d".format(s / 60, s % 60)
}

/**
 * 2,500,000 gives "2,50 Mbit/s" with a Dutch comma. 640,500 gives "640 kbit/s", because integer
 * division drops the remainder.
 */
private fun Long.fmtBitrate(): String =
    if (this >= 1_000_000) (this / 1e6).fmt(2) + " Mbit/s" else "${this / 1000} kbit/s"

/**
 * Any other count, including zero or negative, falls through to the generic count text.
 */
internal fun channelLabel(n: Int) = when (n) {
    1 -> "mono"
    2 -> "stereo"
    6 -> "5.1"
    8 -> "7.1"
    else -> "$n kanalen"
}

/**
 * Human codec name for common FourCC-style codec codes. Unknown codes fall back
 * to the description, then to the raw name.
 */
internal fun codecLabel(name: String?, description: String? = null): String {
    // Matching ignores case, so "AVC1" and "avc1" give the same label, and a known code always
    // wins over any description.
    return when (name?.lowercase()) {
        "h264", "avc1" -> "H.264 (AVC)"
        "hevc", "h265", "hvc1", "hev1" -> "H.265 (HEVC)"
        "av01" -> "AV1"
        "vp09", "vp90" -> "VP9"
        "mp4v" -> "MPEG-4"
        "mpgv", "mp2v" -> "MPEG-2"
        "mp4a" -> "AAC"
        "mpga", "mp3" -> "MP3"
        "a52", "ac3" -> "Dolby Digital (AC-3)"
        "eac3" -> "Dolby Digital Plus (E-AC-3)"
        "truehd", "mlp" -> "Dolby TrueHD"
        "dts", "dtsh" -> "DTS"
        "flac" -> "FLAC"
        "opus" -> "Opus"
        null, "" -> description?.takeIf { it.isNotBlank() } ?: "onbekend"
        else -> description?.takeIf { it.isNotBlank() } ?: name
    }
}

/** Rows for the stream-info overlay; safe to call with a null snapshot. */
internal fun statRows(
    s: EngineStats?,
    live: Boolean,
    timeMs: Long,
    lengthMs: Long,
    audioCount: Int,
    subtitleCount: Int,
    casting: String?,
    /** Extra rows shown while casting. */
    castRows: List<Pair<String, String>> = emptyList(),
): List<Pair<String, String>> {
    // While casting, the local engine stats don't apply; show the cast rows instead.
    if (casting != null) return buildList {
        add("Weergave" to "Wordt afgespeeld op $casting")
        addAll(castRows)
        // Position is shown only for non-live media with a positive length, the same rule as in
        // the local table.
        if (!live && lengthMs > 0) add("Positie" to "${clock(timeMs)} / ${clock(lengthMs)}")
    }
    // With no snapshot and no cast, a single placeholder row replaces the whole table.
    if (s == null) return listOf("Speler" to "nog geen gegevens")
    return buildList {
        add("Bron" to if (live) "Live (HLS)" else "Bestand of terugkijken")

        // A positive width is taken to mean a frame size is known; height is printed without its
        // own check.
        if (s.width > 0) {
            // Trims trailing zeros and then a bare comma, so 25.00 becomes "25" and 23.50 becomes
            // "23,5".
            val fps = if (s.frameRate > 0) " @ ${s.frameRate.fmt(2).trimEnd('0').trimEnd(',')} fps" else ""
            add("Resolutie" to "${s.width}×${s.height}$fps")
            add("Videocodec" to codecLabel(s.videoCodecName, s.videoCodecDescription))
            if (s.videoBitrate > 0) add("Videobitrate" to s.videoBitrate.toLong().fmtBitrate())
        } else {
            add("Video" to "nog geen beeld geladen")
        }

        // The audio row appears only when a codec name or description exists. Channels and sample
        // rate are optional parts, dropped by listOfNotNull and joined with a middle dot.
        if (s.audioCodecName != null || s.audioCodecDescription != null) {
            val ch = if (s.audioChannels > 0) channelLabel(s.audioChannels) else null
            // Hz becomes kHz with one decimal: 48000 gives "48,0", trimmed to "48 kHz", and 44100
            // gives "44,1 kHz".
            val hz = if (s.audioRate > 0) "${(s.audioRate / 1000.0).fmt(1).trimEnd('0').trimEnd(',')} kHz" else null
            add("Audio" to listOfNotNull(codecLabel(s.audioCodecName, s.audioCodecDescription), ch, hz).joinToString(" · "))
            if (s.audioBitrate > 0) add("Audiobitrate" to s.audioBitrate.toLong().fmtBitrate())
        }

        // Input throughput, converted from bytes to bits per second.
        add("Doorvoer" to if (s.inputBytesPerSec > 0) (s.inputBytesPerSec * 8).toLong().fmtBitrate() else "nog niet bekend")
        // Stream rate after demuxing, in bits per second.
        if (s.demuxBytesPerSec > 0) add("Stroom (demux)" to (s.demuxBytesPerSec * 8).toLong().fmtBitrate())
        if (!live && lengthMs > 0) add("Positie" to "${clock(timeMs)} / ${clock(lengthMs)}")

        // Frame counters.
        add("Frames gedecodeerd" to s.decodedVideo.toString())
        add("Frames getoond" to s.displayed.toString())
        add("Frames verloren" to s.lost.toString())
        if (s.audioLost > 0) add("Geluid verloren" to s.audioLost.toString())
        if (s.corrupted > 0) add("Beschadigd" to s.corrupted.toString())

        // A count of zero reads as "geen" rather than "0".
        add("Audiosporen" to if (audioCount == 0) "geen" else audioCount.toString())
        add("Ondertitels" to if (subtitleCount == 0) "geen" else subtitleCount.toString())
    }
}

/**
 * Scrollable stream-info table over the player, showing [rows] as label/value pairs.
 */
@Composable
internal fun StreamInfoPanel(rows: List<Pair<String, String>>, modifier: Modifier = Modifier) {
    // Size is capped, and verticalScroll comes before padding, so the padding scrolls with the
    // content while the clip and background stay fixed.
    Column(
        modifier = modifier
            .widthIn(max = 460.dp)
            .heightIn(max = 340.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xE6101216))
            .verticalScroll(rememberScrollState())
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            "Stream-info",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall,
        )
        // Each pair becomes a row with a fixed 140 dp label column. The value takes the remaining
        // width, so long values wrap instead of pushing the labels.
        for ((k, v) in rows) {
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    k,
                    modifier = Modifier.width(140.dp),
                    color = Color(0xFF9AA0A6),
                    style = MaterialTheme.typography.labelMedium,
                )
                Text(
                    v,
                    color = Color.White,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}
