/*
 * Shows a dropdown entry for a cast target and wraps each piece of player screen state in a
 * one-line reader or writer. Every helper takes the state holder itself rather than its value, so
 * the caller and the helper act on one shared snapshot object, and a write is seen by every
 * composable that read it. Mutable holders get both a reader and a writer. Plain State holders get
 * only a reader, since their values are produced elsewhere.
 */
package nl.lorreria.kijkdoos.ui.player

import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import nl.lorreria.kijkdoos.data.Tile
import nl.lorreria.kijkdoos.player.TrackOption

// Menu entry for a cast target; the wide variant gets a larger minimum width.
@Composable
private fun CastMenuItem(
    icon: ImageVector,
    title: String,
    detail: String,
    selected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
    wide: Boolean = false,
) = DropdownMenuItem(
    text = { castMenuItemText(wide, selected, enabled, title, detail) },
    onClick = onClick,
    modifier = Modifier.widthIn(min = if (wide) 460.dp else 340.dp),
    leadingIcon = { castMenuItemIcon(icon, selected) },
    trailingIcon = if (selected) { { Icon(Icons.Default.Check, null) } } else null,
    enabled = enabled,
)

/**
 * Reads .value at call time. When this runs during composition the read is tracked, so a later
 * writeIsLive recomposes that scope.
 */
private fun readIsLive(isLive: MutableState<Boolean>) = isLive.value

private fun writeIsLive(isLive: MutableState<Boolean>, value: Boolean) {
    isLive.value = value
}

/**
 * Internal rather than private, so other code in this module can read the URL from the same holder
 * this file writes.
 */
internal fun readCurrentUrl(currentUrl: MutableState<String>) = currentUrl.value

private fun writeCurrentUrl(currentUrl: MutableState<String>, value: String) {
    currentUrl.value = value
}

private fun readCurrentTitle(currentTitle: MutableState<String>) = currentTitle.value

private fun writeCurrentTitle(currentTitle: MutableState<String>, value: String) {
    currentTitle.value = value
}

private fun readCurrentEpgId(currentEpgId: MutableState<String>) = currentEpgId.value

private fun writeCurrentEpgId(currentEpgId: MutableState<String>, value: String) {
    currentEpgId.value = value
}

/**
 * The holder is nullable: writeError stores null as is, and readError returns whatever was last
 * written, null included.
 */
private fun readError(error: MutableState<String?>) = error.value

private fun writeError(error: MutableState<String?>, value: String?) {
    error.value = value
}

/**
 * MutableIntState is accessed through intValue, which keeps the Int unboxed instead of going
 * through a generic value property.
 */
private fun readAutoRetry(autoRetry: MutableIntState) = autoRetry.intValue

private fun writeAutoRetry(autoRetry: MutableIntState, value: Int) {
    autoRetry.intValue = value
}

private fun readKnownVideo(knownVideo: MutableState<String>) = knownVideo.value

private fun writeKnownVideo(knownVideo: MutableState<String>, value: String) {
    knownVideo.value = value
}

private fun readKnownAudio(knownAudio: MutableState<String>) = knownAudio.value

private fun writeKnownAudio(knownAudio: MutableState<String>, value: String) {
    knownAudio.value = value
}

private fun readZapBanner(zapBanner: MutableState<String?>): String? = zapBanner.value

/**
 * Internal, so the banner text can be set, or cleared with null, from outside this file, while
 * reading it stays private here.
 */
internal fun writeZapBanner(zapBanner: MutableState<String?>, value: String?) {
    zapBanner.value = value
}

private fun readCastAttempt(castAttempt: MutableIntState): Int = castAttempt.intValue

private fun writeCastAttempt(castAttempt: MutableIntState, value: Int) {
    castAttempt.intValue = value
}

private fun readShowTracks(showTracks: MutableState<Boolean>) = showTracks.value

private fun writeShowTracks(showTracks: MutableState<Boolean>, value: Boolean) {
    showTracks.value = value
}

private fun readShowInfo(showInfo: MutableState<Boolean>) = showInfo.value

private fun writeShowInfo(showInfo: MutableState<Boolean>, value: Boolean) {
    showInfo.value = value
}

private fun readShowMenu(showMenu: MutableState<Boolean>) = showMenu.value

private fun writeShowMenu(showMenu: MutableState<Boolean>, value: Boolean) {
    showMenu.value = value
}

private fun readCastMenu(castMenu: MutableState<Boolean>): Boolean = castMenu.value

private fun writeCastMenu(castMenu: MutableState<Boolean>, value: Boolean) {
    castMenu.value = value
}

/**
 * Rows are stored as one List of Pair. writeInfoRows replaces the whole list instead of editing
 * it, so observers see each write as a single change.
 */
private fun readInfoRows(infoRows: MutableState<List<Pair<String, String>>>) = infoRows.value

private fun writeInfoRows(infoRows: MutableState<List<Pair<String, String>>>, value: List<Pair<String, String>>) {
    infoRows.value = value
}

private fun readBehindLive(behindLive: MutableState<Boolean>) = behindLive.value

private fun writeBehindLive(behindLive: MutableState<Boolean>, value: Boolean) {
    behindLive.value = value
}

/**
 * Null passes through both helpers untouched, so callers must handle it before doing arithmetic on
 * the fraction.
 */
private fun readDragFraction(dragFraction: MutableState<Float?>) = dragFraction.value

private fun writeDragFraction(dragFraction: MutableState<Float?>, value: Float?) {
    dragFraction.value = value
}

/**
 * Volume is kept as a plain Int with no clamping here, so any range limit must be enforced by the
 * caller before writeVolume.
 */
private fun readVolume(volume: MutableIntState) = volume.intValue

private fun writeVolume(volume: MutableIntState, value: Int) {
    volume.intValue = value
}

private fun readMuted(muted: MutableState<Boolean>) = muted.value

private fun writeMuted(muted: MutableState<Boolean>, value: Boolean) {
    muted.value = value
}

private fun readModeIndex(modeIndex: MutableIntState) = modeIndex.intValue

private fun writeModeIndex(modeIndex: MutableIntState, value: Int) {
    modeIndex.intValue = value
}

/**
 * From here on the holders are read-only State, so this file can only observe time, length,
 * seekability and playback flags, never set them.
 */
private fun readTime(time: State<Long>) = time.value

private fun readLength(length: State<Long>) = length.value

private fun readSeekable(seekable: State<Boolean>) = seekable.value

private fun readBuffering(buffering: State<Float>) = buffering.value

private fun readPlaying(playing: State<Boolean>) = playing.value

private fun readPaused(paused: State<Boolean>) = paused.value

private fun readEnded(ended: State<Boolean>) = ended.value

private fun readErrorCount(errorCount: State<Int>) = errorCount.value

private fun readEndCount(endCount: State<Int>) = endCount.value

private fun readUnavailable(unavailable: State<Boolean>) = unavailable.value

/**
 * Each call rereads the holder, so a caller that keeps the returned list holds that moment's
 * tracks and does not see later updates.
 */
private fun readAudioTracks(audioTracks: State<List<TrackOption>>) = audioTracks.value

private fun readSubtitleTracks(subtitleTracks: State<List<TrackOption>>) = subtitleTracks.value

private fun ignoreTile(tile: Tile) {}

private fun ignoreStrings(first: String, second: String, flag: Boolean, urlNow: String) {}
