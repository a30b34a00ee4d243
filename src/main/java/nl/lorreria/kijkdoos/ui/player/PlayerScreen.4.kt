/*
 * Keyboard input, video drawing, cast start and the cast search label for the player screen, all
 * working on Compose state holders that the caller owns and passes in. A key press first passes
 * Escape and open-menu checks, then marks user activity by bumping a shared counter, and is then
 * sent to the pause, skip, volume, zap, mute, fullscreen or info action. Returning true tells the
 * caller the key was consumed; false lets it pass on.
 */
package nl.lorreria.kijkdoos.ui.player

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import nl.lorreria.kijkdoos.data.Tile
import nl.lorreria.kijkdoos.player.CastTarget
import nl.lorreria.kijkdoos.player.VlcEngine
import nl.lorreria.kijkdoos.ui.theme.Lux

// Accessors for the controls-visibility flag and the activity counter of the player screen.
private fun controlsVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setControlsVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

private fun activityStamp(stamp: MutableLongState): Long = stamp.longValue

private fun setActivityStamp(stamp: MutableLongState, value: Long) {
    stamp.longValue = value
}

// Marks user activity by bumping the activity counter.
private fun poke(stamp: MutableLongState) {
    // Adding one means every call yields a new value, even for two presses in quick succession, so
    // anything watching the counter sees each one.
    setActivityStamp(stamp, activityStamp(stamp) + 1L)
}

/**
 * Handles every key press for the player. Returns true when the key was consumed.
 */
private fun handleKey(
    fullscreen: Boolean,
    onToggleFullscreen: () -> Unit,
    onBack: () -> Unit,
    shownVolume: Int,
    dlnaCasting: Boolean,
    showMenu: MutableState<Boolean>,
    showInfo: MutableState<Boolean>,
    activityStamp: MutableLongState,
    engine: VlcEngine,
    error: MutableState<String>,
    ended: State<Boolean>,
    isLive: MutableState<Boolean>,
    castTarget: State<CastTarget?>,
    currentUrl: MutableState<String>,
    currentTitle: MutableState<String>,
    tvStopped: State<Boolean>,
    paused: State<Boolean>,
    seekable: State<Boolean>,
    behindLive: MutableState<Boolean>,
    tvVolume: State<Int>,
    zapBanner: MutableState<String>,
    tvMuted: State<Boolean>,
    volume: MutableIntState,
    muted: MutableState<Boolean>,
    channels: MutableState<List<Tile>>,
    playingId: MutableState<String?>,
    st: PlayerState,
    scope: CoroutineScope,
    autoRetry: MutableIntState,
    knownVideo: MutableState<String>,
    knownAudio: MutableState<String>,
    currentEpgId: MutableState<String?>,
    castAttempt: MutableIntState,
    e: KeyEvent,
): Boolean {
    // Key-up and other event types return false, so a press acts once, on key-down only.
    if (e.type != KeyEventType.KeyDown) return false
    if (e.isCtrlPressed || e.isAltPressed || e.isMetaPressed) return false   // leave OS shortcuts
    // Escape always works — closing a menu must never be gated behind showing controls.
    if (e.key == Key.Escape) {
        // Checks run from innermost to outermost. With both the menu and info open, one Escape
        // closes only the menu, and a second closes info.
        when {
            showMenu.value -> showMenu.value = false
            showInfo.value -> showInfo.value = false
            fullscreen -> onToggleFullscreen()   // leave fullscreen first — never exit the player from there
            else -> onBack()
        }
        // Every Escape branch consumes the key, including the final onBack.
        return true
    }
    // While the menu is open, every other key is left to it.
    if (showMenu.value) return false
    // Any other key counts as user activity.
    poke(activityStamp)
    // Activity has already been recorded at this point, so even keys that fall through to else and
    // return false count as activity.
    when (e.key) {
        Key.Spacebar -> togglePause(dlnaCasting, engine, error, ended, isLive, castTarget, currentUrl, currentTitle, tvStopped, paused)
        // Relative skip of ten seconds.
        Key.DirectionLeft -> skipBy(engine, seekable, isLive, behindLive, -10_000)
        Key.DirectionRight -> skipBy(engine, seekable, isLive, behindLive, +10_000)
        // Up/Down change the volume in steps of 5.
        Key.DirectionUp, Key.DirectionDown -> {
            val delta = if (e.key == Key.DirectionUp) 5 else -5
            // Clamped to 0..100, starting from the volume currently shown.
            val target = (shownVolume + delta).coerceIn(0, 100)
            // The banner changes only when setVol returns true. While casting it reads, for
            // example, "Volume tv 45%"; otherwise it reads "Volume 45%".
            if (setVol(dlnaCasting, engine, tvVolume, zapBanner, tvMuted, volume, muted, target)) {
                zapBanner.value = (if (dlnaCasting) "Volume tv " else "Volume ") + target + "%"
            }
        }
        // Page Up / Page Down zap channels.
        Key.PageUp -> zapStep(isLive, channels, playingId, st, engine, scope, autoRetry, knownVideo, knownAudio, behindLive, currentUrl, currentTitle, currentEpgId, error, zapBanner, castAttempt, castTarget, +1)
        Key.PageDown -> zapStep(isLive, channels, playingId, st, engine, scope, autoRetry, knownVideo, knownAudio, behindLive, currentUrl, currentTitle, currentEpgId, error, zapBanner, castAttempt, castTarget, -1)
        // F and F11 share the same toggle as the Escape fullscreen branch. Here, though, they can
        // also enter fullscreen.
        Key.F, Key.F11 -> onToggleFullscreen()
        Key.M -> toggleMute(dlnaCasting, engine, tvMuted, tvVolume, zapBanner, muted)
        Key.I -> showInfo.value = !showInfo.value
        else -> return false
    }
    return true
}

/** The frame-pump read keeps the canvas in step with the engine; drawing is a single VLC call. */
private fun drawVideo(engine: VlcEngine, modeIndex: MutableIntState, scope: DrawScope) {
    // The value read here is thrown away; only the read itself matters. It must stay in this
    // function, ahead of the draw call, even though it looks unused.
    engine.frameTick.value
    // The width and height come from the draw scope in pixels. The mode index is read fresh on
    // every draw.
    engine.draw(scope.drawContext.canvas.nativeCanvas, scope.size.width, scope.size.height, modeIndex.intValue)
}

/** Hands a picked target to the shared cast function. */
private fun startCastTo(
    t: CastTarget,
    st: PlayerState,
    engine: VlcEngine,
    scope: CoroutineScope,
    castMenu: MutableState<Boolean>,
    castTarget: State<CastTarget?>,
    error: MutableState<String>,
    casting: Boolean,
    isLive: MutableState<Boolean>,
    playing: State<Boolean>,
    paused: State<Boolean>,
    currentUrl: MutableState<String>,
    castAttempt: MutableIntState,
    currentTitle: MutableState<String>,
) {
    // The picked target moves to the last argument. The casting flag is a plain Boolean, so
    // startCast gets its value as it was at the moment of this call.
    startCast(st, engine, scope, castMenu, castTarget, error, casting, isLive, playing, paused, currentUrl, castAttempt, currentTitle, t)
}

/** The searching text adapts to what is really being scanned for. */
@Composable
private fun CastSearchingText(chromecastAvailable: State<Boolean>) {
    // The label is picked again on each recomposition from chromecastAvailable, so it changes as
    // soon as that state changes.
    Text(
        if (chromecastAvailable.value) "Zoeken naar tv's en Chromecasts…" else "Zoeken naar tv's…",
        color = Lux.textMuted,
    )
}
