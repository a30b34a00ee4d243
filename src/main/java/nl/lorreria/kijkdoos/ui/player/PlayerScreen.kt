/*
 * Plays one stream full screen and draws its controls over the video. A VlcEngine is made once per
 * screen, and its state flows are collected into Compose state that drives the overlays drawn
 * above a Canvas showing the video. The current url, title, live flag, EPG id and channel list are
 * held here as mutable state and passed to helper functions by reference, so zapping, casting and
 * retrying change them in place; `st` holds the leaving flag and the pending start job those
 * helpers share. Keyed effects handle the first start, reconnecting, error reports, progress
 * saving, EPG polling, stats and auto-hiding the controls.
 */
package nl.lorreria.kijkdoos.ui.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import java.awt.GraphicsEnvironment
import java.awt.Point
import java.awt.Toolkit
import java.awt.image.BufferedImage
import java.util.Locale

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow

import nl.lorreria.kijkdoos.data.EpgEntry
import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.Tile
import nl.lorreria.kijkdoos.data.nowAndNext
import nl.lorreria.kijkdoos.player.CastTarget
import nl.lorreria.kijkdoos.player.VlcEngine
import nl.lorreria.kijkdoos.player.VlcRuntime
import nl.lorreria.kijkdoos.ui.theme.Lux

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.coroutines.CoroutineScope
import nl.lorreria.kijkdoos.data.Episode
import nl.lorreria.kijkdoos.data.ShowDetail
import nl.lorreria.kijkdoos.data.WatchEntry
import nl.lorreria.kijkdoos.player.TrackOption
import nl.lorreria.kijkdoos.ui.cleanTitle
import nl.lorreria.kijkdoos.ui.clockTime
import nl.lorreria.kijkdoos.ui.episodeName

private val catchupMinutes = Regex("/timeshift/[^/]+/[^/]+/(\\d+)/")

// Transparent cursor shown while the controls are hidden; the default one where AWT is headless.
private val blankCursor: PointerIcon by lazy {
    // Lazy, so the AWT toolkit is first touched when the hidden cursor is first needed; a fresh
    // TYPE_INT_ARGB image has every pixel at zero alpha, and the hotspot sits at its top-left
    // corner.
    if (GraphicsEnvironment.isHeadless()) PointerIcon.Default
    else PointerIcon(
        Toolkit.getDefaultToolkit()
            .createCustomCursor(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), Point(0, 0), "leeg")
    )
}

private val aspectNames = listOf("Passend", "Inzoomen", "Uitrekken")

/**
 * An ancestor can provide a callback here to receive every engine this screen creates; the default
 * of null means nothing is called.
 */
val LocalPlayerEngineProbe: ProvidableCompositionLocal<((VlcEngine) -> Unit)?> =
    staticCompositionLocalOf { null }

private val isMac = (System.getProperty("os.name") ?: "").lowercase(Locale.ROOT).contains("mac")

@Composable
fun PlayerScreen(
    streamUrl: String,
    title: String,
    live: Boolean,
    streamId: String,
    onBack: () -> Unit,
    onOpenGuide: (Tile) -> Unit = {},
    onSwitch: (String, String, Boolean, String) -> Unit = { _, _, _, _ -> },
    fullscreen: Boolean = false,
    onToggleFullscreen: () -> Unit = {},
    panel: PlayerPanel = PlayerPanel.None,
    castRequests: Flow<CastTarget?>? = null,
    onEngineChange: ((VlcEngine) -> Unit)? = null,
) {
    val probe = LocalPlayerEngineProbe.current
    // remember makes the engine once per screen instance, so both callbacks fire only at creation;
    // a later change to onEngineChange or the probe never reaches this engine.
    val engine = remember {
        VlcEngine().also {
            onEngineChange?.invoke(it)
            probe?.invoke(it)
        }
    }
    val scope = rememberCoroutineScope()
    // Shared with the helper functions: `leaving` stops the effects below from reacting once the
    // screen is being left, and `transferJob` holds the one pending delayed start.
    val st = remember { PlayerState() }
    val focus = remember { FocusRequester() }

    // These start from the parameters and are not re-synced with them afterwards; zapping and
    // retrying write to this state instead of relying on new arguments.
    val isLive = remember { mutableStateOf(live) }
    val currentUrl = remember { mutableStateOf(streamUrl) }
    val currentTitle = remember { mutableStateOf(title) }
    val currentEpgId = remember { mutableStateOf(streamId) }
    val error = remember { mutableStateOf<String?>(null) }
    // Counts automatic reconnects and busy-server retries; both handlers stop at 4, and it drops
    // back to 0 after 8 seconds of steady playing or on a manual retry.
    val autoRetry = remember { mutableIntStateOf(0) }
    // Codec names seen during the last successful playback, kept so a later failure message can
    // name them.
    val knownVideo = remember { mutableStateOf<String?>(null) }
    val knownAudio = remember { mutableStateOf<String?>(null) }
    val zapBanner = remember { mutableStateOf<String?>(null) }
    // Bumping this restarts the 30-second cast watchdog below even when the cast target itself
    // stays the same.
    val castAttempt = remember { mutableIntStateOf(0) }
    // Each panel flag starts true only for the matching panel, so the screen can open with
    // one panel already showing.
    val showTracks = remember { mutableStateOf(panel == PlayerPanel.Tracks) }
    val showInfo = remember { mutableStateOf(panel == PlayerPanel.Info) }
    val showMenu = remember { mutableStateOf(panel == PlayerPanel.Menu) }
    val castMenu = remember { mutableStateOf(panel == PlayerPanel.Cast) }
    val infoRows = remember { mutableStateOf(emptyList<Pair<String, String>>()) }
    val behindLive = remember { mutableStateOf(false) }
    val dragFraction = remember { mutableStateOf<Float?>(null) }
    val volume = remember { mutableIntStateOf(Repo.volume) }
    val muted = remember { mutableStateOf(VlcRuntime.mutedPref) }
    // Clamps a stored mode to the three modes 0..2; a stored 5 becomes 2 and -1 becomes 0.
    val modeIndex = remember { mutableIntStateOf(Repo.resizeMode.coerceIn(0, 2)) }

    val time = engine.time.collectAsState()
    val length = engine.length.collectAsState()
    val seekable = engine.seekable.collectAsState()
    val buffering = engine.buffering.collectAsState()
    val playing = engine.playing.collectAsState()
    val paused = engine.paused.collectAsState()
    val ended = engine.ended.collectAsState()
    val errorCount = engine.errorCount.collectAsState()
    val endCount = engine.endCount.collectAsState()
    val unavailable = engine.unavailable.collectAsState()
    val audioTracks = engine.audioTracks.collectAsState()
    val subtitleTracks = engine.subtitleTracks.collectAsState()
    val castAvailable = engine.castAvailable.collectAsState()
    val chromecastAvailable = engine.chromecastAvailable.collectAsState()
    val castTargets = engine.castTargets.collectAsState()
    val castTarget = engine.castTarget.collectAsState()
    val castSearching = engine.castSearching.collectAsState()
    val tvVolume = engine.tvVolume.collectAsState()
    val tvMuted = engine.tvMuted.collectAsState()
    val tvStopped = engine.tvStopped.collectAsState()
    val castBlocked = engine.castBlocked.collectAsState()

    // Derived again on every recomposition from the engine's cast target.
    val casting = castTarget.value != null
    val dlnaCasting = castTarget.value is CastTarget.Dlna
    // While casting to a DLNA tv the tv's own volume is shown, if it reported one.
    val shownVolume = if (dlnaCasting) tvVolume.value ?: volume.intValue else volume.intValue
    // A tv that has not reported a mute state (null) counts as not muted.
    val shownMuted = if (dlnaCasting) tvMuted.value == true else muted.value

    // Only a live start gets the zap list; otherwise both lists are empty and zapping is off.
    // originList is never reassigned here, so the menu browses the starting list while channels
    // goes to the zap helpers.
    val originList = remember { mutableStateOf(if (live) Repo.zapList else emptyList()) }
    val channels = remember { mutableStateOf(originList.value) }
    // Takes the last path segment up to its first dot; ".../1234.ts" gives "1234".
    val playingId = remember { mutableStateOf(streamUrl.substringAfterLast('/').substringBefore('.')) }
    val canZap = isLive.value && channels.value.size > 1

    // Runs once. Volume and mute are applied before playOn so the stream starts at the stored
    // level; live starts at 0 and other content at its saved position. The global cast target is
    // passed so a cast already running continues on the new stream.
    LaunchedEffect(Unit) {
        // Records the channel as played only when its id is in the current zap list.
        channels.value.firstOrNull { it.id == playingId.value }?.let { Repo.noteChannelPlayed(it) }
        engine.setVolume(volume.intValue)
        engine.setMuted(muted.value)
        val start = if (live) 0L else Repo.savedPosition(streamUrl)
        playOn(engine, isLive, currentTitle, VlcRuntime.castTarget.value, streamUrl, start)
        if (panel == PlayerPanel.Cast) {
            engine.startCastDiscovery()
        }
    }
    // Keyed on the flow itself, so a new flow cancels collection of the old one; each emitted
    // target starts a cast to it.
    LaunchedEffect(castRequests) {
        castRequests?.collect(
            StartCastCollector(
                st, engine, scope, castMenu, castTarget, error, casting, isLive, playing, paused,
                currentUrl, castAttempt, currentTitle
            )
        )
    }
    // Engine notices reuse the zap banner and its timed hiding.
    LaunchedEffect(engine) {
        engine.notices.collect(ZapBannerCollector(zapBanner))
    }
    // Tells the engine every time the cast menu opens or closes.
    LaunchedEffect(castMenu.value) { engine.castMenuOpen(castMenu.value) }

    // Saves the position once more and frees the engine when the screen leaves composition.
    DisposableEffect(Unit) {
        PlayerScreenDisposable(st, engine, casting, isLive, playing, paused, currentUrl)
    }
    // Prefers the runtime's own failure text; the fallback is used when it has none.
    LaunchedEffect(unavailable.value) {
        if (unavailable.value) {
            error.value = VlcRuntime.failureMessage ?: "VLC kon niet worden geladen."
        }
    }
    // Keyed on the text, so a new notice restarts the timer; a notice of 41 characters or more
    // stays 5 seconds, shorter ones 2.5 seconds.
    LaunchedEffect(zapBanner.value) {
        if (zapBanner.value != null) {
            // Long notices stay up longer.
            delay(if ((zapBanner.value ?: "").length > 40) 5000L else 2500L)
            zapBanner.value = null
        }
    }

    // Periodically store the position of non-live playback.
    LaunchedEffect(isLive.value) {
        // Restarts whenever the live flag changes and stops at the next check once it turns live;
        // each pass saves only while the engine reports playing.
        while (!isLive.value) {
            delay(15000L)
            if (engine.playing.value) {
                saveProgress(st, casting, engine, isLive, playing, paused, currentUrl)
            }
        }
    }
    // When playback starts the error is cleared, codec names are read after 2 seconds and the
    // retry counter resets after 8 in total; if playback stops sooner this effect is cancelled, so
    // a stream that keeps dropping early keeps counting toward the limit.
    LaunchedEffect(playing.value) {
        if (!playing.value) return@LaunchedEffect
        error.value = null
        delay(2000L)
        engine.stats()?.let {
            knownVideo.value = it.videoCodecName
            knownAudio.value = it.audioCodecName
        }
        delay(6000L)
        autoRetry.intValue = 0
    }
    // After 10 seconds paused on a live stream the picture is marked as behind live; this effect
    // never clears the flag.
    LaunchedEffect(paused.value, isLive.value) {
        if (paused.value && isLive.value) {
            delay(10000L)
            behindLive.value = true
        }
    }
    // endCount only goes up; each new value runs this once, and 0 is the state before any end.
    LaunchedEffect(endCount.value) {
        if (endCount.value == 0 || st.leaving) return@LaunchedEffect
        // Ends 1 to 4 each reconnect from position 0; the fifth end in a row shows the failure
        // text instead.
        if (isLive.value) {
            // A live stream that ends is reconnected a few times before giving up.
            if (autoRetry.intValue < 4) {
                autoRetry.intValue = autoRetry.intValue + 1
                zapBanner.value = "Verbinding verbroken, opnieuw verbinden…"
                startCurrent(
                    st, engine, scope, error, castAttempt, castTarget, currentUrl, isLive, currentTitle,
                    0L, true
                )
            } else {
                error.value = describePlaybackFailure(
                    casting, castTarget.value?.name, currentUrl.value, knownVideo.value, knownAudio.value,
                    null, "De uitzending stopte steeds opnieuw.", (castTarget.value as? CastTarget.Dlna)?.device
                )
            }
        } else if (!reloadGrowingCatchup(
                st, engine, scope, isLive, currentUrl, error, zapBanner, castTarget, currentTitle, false
            )
        ) {
            saveProgress(st, casting, engine, isLive, playing, paused, currentUrl)
        }
    }
    LaunchedEffect(errorCount.value) {
        if (errorCount.value == 0 || st.leaving || unavailable.value) return@LaunchedEffect
        // The account lookup is bounded to 5 seconds, and a timeout or failure gives null;
        // cancellation is rethrown so leaving the screen ends the effect instead of being
        // swallowed.
        val account = try {
            withTimeoutOrNull(5000L) { Repo.account() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        // A catch-up reload takes priority over every other reaction to the error.
        if (reloadGrowingCatchup(
                st, engine, scope, isLive, currentUrl, error, zapBanner, castTarget, currentTitle, true
            )
        ) return@LaunchedEffect
        // All connections of the account in use: wait and retry the same url.
        if (account?.allConnectionsBusy == true && autoRetry.intValue < 4) {
            autoRetry.intValue = autoRetry.intValue + 1
            zapBanner.value = "Server bezet, opnieuw proberen…"
            // The failed url is captured so the retry is dropped if the user has moved to another
            // stream meanwhile; cancelling the old job keeps at most one pending start.
            val failedUrl = currentUrl.value
            st.transferJob?.cancel()
            st.transferJob = scope.launch {
                retryFailedPlayback(st, failedUrl, currentUrl, castTarget, engine, isLive, currentTitle)
            }
            return@LaunchedEffect
        }
        // Reached when there is nothing to reload and no busy-server retry is left; the account
        // (or null) and the engine's cast problem go into the message.
        error.value = describePlaybackFailure(
            casting, castTarget.value?.name, currentUrl.value, knownVideo.value, knownAudio.value, account,
            dlna = (castTarget.value as? CastTarget.Dlna)?.device,
            tvProblem = engine.castProblem
        )
    }

    // Restarts when the EPG id or live flag changes. Non-live content or an empty id gives an
    // empty pair and stops; otherwise it polls every 30 seconds with the current time in Unix
    // seconds, and any failure shows an empty pair while the loop keeps going.
    val nowNext = produceState<Pair<EpgEntry?, EpgEntry?>>(null to null, currentEpgId.value, isLive.value) {
        if (!isLive.value || currentEpgId.value.isEmpty()) {
            value = null to null
            return@produceState
        }
        while (true) {
            value = try {
                nowAndNext(Repo.epg(currentEpgId.value), System.currentTimeMillis() / 1000)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null to null
            }
            delay(30000L)
        }
    }

    // While the info panel is open its rows refresh every second; the keys restart the loop when
    // the cast target or live flag changes, so the captured values stay current.
    LaunchedEffect(showInfo.value, castTarget.value, isLive.value) {
        while (showInfo.value) {
            val stats = engine.stats()
            infoRows.value = statRows(
                stats, isLive.value, engine.time.value, engine.length.value,
                engine.audioTracks.value.size, engine.subtitleTracks.value.size,
                castTarget.value?.name, engine.castRows()
            )
            delay(1000L)
        }
    }

    val controlsVisible = remember { mutableStateOf(true) }
    val activityStamp = remember { mutableLongStateOf(0L) }
    // True in every state where the controls must stay up: paused, ended, failed, a menu or picker
    // open, or a seek drag in progress.
    val keepControls = paused.value || ended.value || error.value != null || showMenu.value ||
        showTracks.value || castMenu.value || dragFraction.value != null
    // Each pointer event writes a new stamp, which restarts this effect: the controls show at once
    // and hide 3 seconds after the last activity, unless they are being kept.
    LaunchedEffect(activityStamp.longValue, keepControls) {
        controlsVisible.value = true
        if (!keepControls) {
            delay(3000L)
            controlsVisible.value = false
        }
    }

    // A cast that is still not playing after 30 seconds is reported as failed.
    LaunchedEffect(castTarget.value, castAttempt.intValue) {
        // Nothing to watch when not casting.
        if (castTarget.value == null) {
            return@LaunchedEffect
        }
        delay(30000L)
        // Reported only if no other error has been shown, the screen is not being left, and the
        // engine is neither playing nor paused.
        if (!st.leaving && error.value == null && !engine.playing.value && !engine.paused.value) {
            error.value = describePlaybackFailure(
                true, castTarget.value?.name, currentUrl.value, knownVideo.value, knownAudio.value,
                null, "De tv heeft na 30 seconden nog niet op de stream gereageerd.",
                (castTarget.value as? CastTarget.Dlna)?.device
            )
        }
    }

    // Take the keyboard focus back whenever an overlay changes.
    LaunchedEffect(showTracks.value, showMenu.value, castMenu.value, error.value, controlsVisible.value) {
        // The open menu keeps its own focus; otherwise a 50 ms delay lets the overlays settle, and
        // runCatching covers a requester that is not attached yet.
        if (showMenu.value) return@LaunchedEffect
        delay(50L)
        runCatching { focus.requestFocus() }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onPreviewKeyEvent {
                // As a preview handler this sees keys before any child, and its return value
                // decides whether the key is consumed.
                handleKey(
                    fullscreen, onToggleFullscreen, onBack, shownVolume, dlnaCasting, showMenu, showInfo,
                    activityStamp, engine, error, ended, isLive, castTarget, currentUrl, currentTitle,
                    tvStopped, paused, seekable, behindLive, tvVolume, zapBanner, tvMuted, volume, muted,
                    channels, playingId, st, scope, autoRetry, knownVideo, knownAudio, currentEpgId,
                    castAttempt, it
                )
            }
            .focusRequester(focus)
            .focusable()
            .pointerInput(Unit) {
                // Observes every pointer event without consuming it, so the controls still get
                // their clicks while any movement counts as activity.
                awaitPointerEventScope { watchActivity(activityStamp) }
            }
            .pointerHoverIcon(if (controlsVisible.value) PointerIcon.Default else blankCursor)
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Paints the engine's current frame, scaled by the chosen resize mode.
            drawVideo(engine, modeIndex, this)
        }
        // Catches taps on the bare video: one tap toggles pause and a double tap toggles
        // fullscreen. Siblings declared later are drawn above it and get pointer events first, so
        // the controls keep their own clicks.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(dlnaCasting) {
                    detectTapGestures(
                        onDoubleTap = { onToggleFullscreen() },
                        onTap = {
                            togglePause(
                                dlnaCasting, engine, error, ended, isLive, castTarget, currentUrl,
                                currentTitle, tvStopped, paused
                            )
                        }
                    )
                }
        )
        // While casting, a centred label names the target; a DLNA tv also gets a line that depends
        // on whether playback on the tv is stopped.
        castTarget.value?.let { target ->
            Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "Afspelen op " + target.name,
                    color = Color.White,
                    style = MaterialTheme.typography.titleLarge
                )
                if (target is CastTarget.Dlna) {
                    Text(
                        text = if (tvStopped.value) "Gestopt op de tv. Druk op ▶ om weer op de tv af te spelen." else "De tv speelt de stream zelf; met de knoppen hier bedien je de tv.",
                        modifier = Modifier.padding(top = 6.dp),
                        color = if (tvStopped.value) Lux.gold else Lux.textMuted,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
        // The spinner shows only with no error, not ended and not paused, and then while buffering
        // is below 100 percent or playback has not started.
        val loading = error.value == null && !ended.value && !paused.value &&
            (buffering.value < 100f || !playing.value)
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = Lux.gold)
        }

        // The top bar fades in and out with the other controls.
        AnimatedVisibility(
            visible = controlsVisible.value,
            modifier = Modifier.align(Alignment.TopStart).fillMaxWidth(),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            PlayerTopBar(
                onBack, casting, isLive, st, castTarget, engine, scope, behindLive, error, castAttempt,
                currentUrl, currentTitle, nowNext, castAvailable, castMenu, playing, paused, castTargets,
                castBlocked, castSearching, chromecastAvailable, audioTracks, subtitleTracks, showTracks,
                showInfo, modeIndex
            )
        }
        // The track picker does not depend on controls being visible; closing it clears its flag.
        if (showTracks.value) {
            TrackPickerDialog(engine, audioTracks.value, subtitleTracks.value, { showTracks.value = false })
        }
        // The zap rail is hidden while the browser menu is open so the two do not overlap on the
        // right edge.
        AnimatedVisibility(
            visible = controlsVisible.value && !showMenu.value,
            modifier = Modifier.align(Alignment.CenterEnd).padding(end = 16.dp),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            PlayerControlsContent(
                canZap, st, engine, scope, castTarget, casting, playing, paused, onOpenGuide, isLive,
                channels, playingId, autoRetry, knownVideo, knownAudio, behindLive, currentUrl,
                currentTitle, currentEpgId, error, zapBanner, castAttempt, showMenu
            )
        }
        AnimatedVisibility(
            visible = controlsVisible.value,
            modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth(),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            PlayerBottomBar(
                isLive, dragFraction, length, time, ended, dlnaCasting, tvStopped, engine, castTarget,
                currentUrl, currentTitle, paused, seekable, shownMuted, shownVolume, tvMuted, tvVolume,
                fullscreen, onToggleFullscreen, error, behindLive, zapBanner, muted, volume
            )
        }
        // The banner follows its own text, not the controls' visibility.
        AnimatedVisibility(
            visible = zapBanner.value != null,
            modifier = Modifier.align(Alignment.TopCenter)
        ) {
            ZapBanner(zapBanner)
        }
        // A dim layer over everything closes the menu when clicked; the browser marks the playing
        // channel only for live playback.
        if (showMenu.value) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x66000000))
                    .clickable { showMenu.value = false }
            )
            BrowserPanel(
                originList.value,
                if (isLive.value) playingId.value else null,
                { list, tile ->
                    zapListTileClicked(
                        isLive, channels, st, engine, scope, playingId, autoRetry, knownVideo, knownAudio,
                        behindLive, currentUrl, currentTitle, currentEpgId, error, zapBanner, castAttempt,
                        castTarget, showMenu, casting, playing, paused, onSwitch, list, tile
                    )
                },
                { tile ->
                    pickTileFromList(
                        st, scope, showMenu, zapBanner, casting, engine, isLive, playing, paused, currentUrl,
                        onSwitch, tile
                    )
                },
                { show, episode ->
                    episodePicked(
                        st, casting, engine, isLive, playing, paused, currentUrl, scope, showMenu, zapBanner,
                        onSwitch, show, episode
                    )
                },
                Modifier.align(Alignment.CenterEnd)
            )
        }
        // The info panel shows the rows refreshed by the stats loop above.
        AnimatedVisibility(
            visible = showInfo.value,
            modifier = Modifier.align(Alignment.TopEnd)
        ) {
            InfoPanel(infoRows)
        }
        // Drawn last, so the error sheet covers and blocks every other layer.
        error.value?.let { msg ->
            Column(
                modifier = Modifier.fillMaxSize().background(Color(0xE6000000)).padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // weight with fill = false lets a long message scroll within the free height while
                // the buttons stay on screen.
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .widthIn(max = 640.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    Text(
                        text = msg,
                        color = Color.White,
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Start
                    )
                }
                Row(
                    modifier = Modifier.padding(top = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Retry is hidden when VLC itself could not be loaded. It resets the retry
                    // counter and resumes non-live content at the engine's current time, while
                    // live restarts at 0.
                    if (!unavailable.value) {
                        Button(onClick = {
                            autoRetry.intValue = 0
                            startCurrent(
                                st, engine, scope, error, castAttempt, castTarget, currentUrl, isLive,
                                currentTitle, if (isLive.value) 0L else engine.time.value, false
                            )
                        }) {
                            Text("Opnieuw proberen")
                        }
                    }
                    // Offered only while casting, it starts a cast to the same target again.
                    if (casting) {
                        OutlinedButton(onClick = {
                            startCast(
                                st, engine, scope, castMenu, castTarget, error, casting, isLive, playing, paused,
                                currentUrl, castAttempt, currentTitle, castTarget.value
                            )
                        }) {
                            Text("Opnieuw verbinden")
                        }
                    }
                    OutlinedButton(onClick = onBack) {
                        Text("Terug")
                    }
                }
            }
        }
    }
}

/*
 * Shows a dropdown entry for a cast target and wraps each piece of player screen state in a
 * one-line reader or writer. Every helper takes the state holder itself rather than its value, so
 * the caller and the helper act on one shared snapshot object, and a write is seen by every
 * composable that read it. Mutable holders get both a reader and a writer. Plain State holders get
 * only a reader, since their values are produced elsewhere.
 */
// Menu entry for a cast target; the wide variant gets a larger minimum width.
@Composable
internal fun CastMenuItem(
    icon: ImageVector,
    title: String,
    detail: String,
    selected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
    wide: Boolean = false,
) = DropdownMenuItem(
    text = { CastMenuItemText(wide, selected, enabled, title, detail) },
    onClick = onClick,
    modifier = Modifier.widthIn(min = if (wide) 460.dp else 340.dp),
    leadingIcon = { CastMenuItemIcon(icon, selected) },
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

private fun readKnownVideo(knownVideo: MutableState<String?>) = knownVideo.value

private fun writeKnownVideo(knownVideo: MutableState<String?>, value: String?) {
    knownVideo.value = value
}

private fun readKnownAudio(knownAudio: MutableState<String?>) = knownAudio.value

private fun writeKnownAudio(knownAudio: MutableState<String?>, value: String?) {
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

/*
 * Player control logic: it saves and restores playback positions, starts playback locally or on a
 * cast target, and zaps between live channels. Callers pass Compose state holders, and small
 * accessors read or write them at call time. PlayerState carries the shared transferJob, pickJob
 * and leaving flag. A delayed start stops the engine and launches a coroutine stored in
 * transferJob, which checks leaving before it calls playOn. Every new start cancels the previous
 * job, so only the latest request plays. zapStep and zapBack choose a channel and hand it to
 * playChannel, which resets per-stream state before the delayed restart.
 */
/**
 * Each accessor takes the holder itself rather than a snapshot value, so every read sees the state
 * as it is at the moment of the call.
 */
private fun readCastAvailable(s: State<Boolean>) = s.value
private fun readChromecastAvailable(s: State<Boolean>) = s.value
private fun readCastTargets(s: State<List<CastTarget>>) = s.value
internal fun readCastTarget(s: State<CastTarget?>) = s.value
private fun readCastSearching(s: State<Boolean>) = s.value
private fun readTvVolume(s: State<Int?>) = s.value
private fun readTvMuted(s: State<Boolean?>) = s.value
private fun readTvStopped(s: State<Boolean>) = s.value
private fun readCastBlocked(s: State<Boolean>) = s.value
private fun readOriginList(s: MutableState<List<Tile>>) = s.value
private fun writeOriginList(s: MutableState<List<Tile>>, v: List<Tile>) { s.value = v }
private fun readChannels(s: MutableState<List<Tile>>) = s.value
private fun writeChannels(s: MutableState<List<Tile>>, v: List<Tile>) { s.value = v }

private fun readPlayingId(s: MutableState<String>) = s.value
private fun writePlayingId(s: MutableState<String>, v: String) { s.value = v }

/** Saves the playback position of non-live streams, unless a transfer job is
 *  still running or a cast is neither playing nor paused. */
internal fun saveProgress(
    st: PlayerState, casting: Boolean, engine: VlcEngine,
    isLive: MutableState<Boolean>, playing: State<Boolean>,
    paused: State<Boolean>, currentUrl: MutableState<String>,
) {
    if (readIsLive(isLive)) return
    // While a transfer job is active, the engine has just been stopped for a new start, so its
    // time and length are not saved for currentUrl.
    if (st.transferJob?.isActive == true) return
    // When casting, a position is saved only while the cast is playing or paused, not while it is
    // idle or still starting.
    if (casting && !readPlaying(playing) && !readPaused(paused)) return
    Repo.savePosition(
        readCurrentUrl(currentUrl),
        engine.time.value,
        engine.length.value,
    )
}

/** Resume point for playback: 0 for live streams, otherwise the engine's
 *  current time when positive, else the saved position for the current URL. */
fun resumePoint(
    engine: VlcEngine, isLive: MutableState<Boolean>, currentUrl: MutableState<String>,
): Long = if (readIsLive(isLive)) 0L else {
    // takeIf yields null for zero or negative time. For example, after engine.stop() a time of 0
    // falls back to the saved position, while a time of 12000 resumes at 12000 ms.
    engine.time.value.takeIf { it > 0 } ?: Repo.savedPosition(readCurrentUrl(currentUrl))
}

// Casts to the target when one is selected, otherwise plays locally.
fun playOn(
    engine: VlcEngine, isLive: MutableState<Boolean>,
    currentTitle: MutableState<String>,
    target: CastTarget?, url: String, pos: Long,
) {
    if (target != null) engine.cast(
        target, url, pos,
        // Live titles are passed unchanged; other titles are cleaned first.
        if (readIsLive(isLive)) readCurrentTitle(currentTitle)
        else cleanTitle(readCurrentTitle(currentTitle)),
        live = readIsLive(isLive)
    )
    else engine.play(url, pos)
}

/** Starts the current URL at `startMs`. With `waitFree` the engine is stopped
 *  first and playback waits for a free connection before starting. */
private fun startCurrent(
    st: PlayerState, engine: VlcEngine, scope: CoroutineScope,
    error: MutableState<String?>, castAttempt: MutableIntState,
    castTarget: State<CastTarget?>, currentUrl: MutableState<String>,
    isLive: MutableState<Boolean>, currentTitle: MutableState<String>,
    startMs: Long, waitFree: Boolean,
) {
    // Cancelling first means an earlier start that is still waiting cannot play after this one.
    st.transferJob?.cancel()
    writeError(error, null)
    // The attempt counter is bumped on every start, direct or delayed.
    writeCastAttempt(castAttempt, readCastAttempt(castAttempt) + 1)
    // The cast target is captured now, but the URL is read again after the wait. A delayed start
    // therefore uses the target chosen at call time together with whatever URL is current when it
    // fires.
    val t = readCastTarget(castTarget)
    if (!waitFree) {
        playOn(engine, isLive, currentTitle, t, readCurrentUrl(currentUrl), startMs)
    } else {
        engine.stop()
        st.transferJob = scope.launch {
            Repo.awaitFreeConnection(4_000)
            // If the player began leaving during the wait, nothing is started.
            if (st.leaving) return@launch
            playOn(engine, isLive, currentTitle, t, readCurrentUrl(currentUrl), startMs)
        }
    }
}

/** Live-only: switches to another channel without leaving the player. */
private fun playChannel(
    st: PlayerState, engine: VlcEngine, scope: CoroutineScope,
    isLive: MutableState<Boolean>, playingId: MutableState<String>,
    autoRetry: MutableIntState, knownVideo: MutableState<String?>,
    knownAudio: MutableState<String?>, behindLive: MutableState<Boolean>,
    currentUrl: MutableState<String>, currentTitle: MutableState<String>,
    currentEpgId: MutableState<String>, error: MutableState<String?>,
    zapBanner: MutableState<String?>, castAttempt: MutableIntState,
    castTarget: State<CastTarget?>, ch: Tile,
) {
    // Selecting the channel that is already playing does nothing, so re-picking it never restarts
    // the stream.
    if (!readIsLive(isLive) || ch.id == readPlayingId(playingId)) return
    st.transferJob?.cancel()
    // A pending pick job is also cancelled, so it cannot override this channel.
    st.pickJob?.cancel()
    writeAutoRetry(autoRetry, 0)
    writeKnownVideo(knownVideo, null)
    writeKnownAudio(knownAudio, null)
    writeBehindLive(behindLive, false)
    // All per-channel state is replaced before the engine stops, so saveProgress and other readers
    // never pair the old position with the new channel.
    writePlayingId(playingId, ch.id)
    writeCurrentUrl(currentUrl, Repo.liveUrl(ch.id))
    writeCurrentTitle(currentTitle, ch.name)
    // currentEpgId is set to the channel id only when the channel has an epgId.
    writeCurrentEpgId(currentEpgId, if (ch.epgId != null) ch.id else "")
    writeError(error, null)
    writeZapBanner(zapBanner, ch.name)
    Repo.noteChannelPlayed(ch)
    writeCastAttempt(castAttempt, readCastAttempt(castAttempt) + 1)
    engine.stop()
    st.transferJob = scope.launch {
        // Short pause after stopping before the new channel starts.
        delay(400)
        if (st.leaving) return@launch
        // Unlike startCurrent, the cast target is read after the delay, so a target change during
        // the pause is honoured.
        playOn(engine, isLive, currentTitle, readCastTarget(castTarget), readCurrentUrl(currentUrl), 0L)
    }
}

/** Zaps one step through the channel list, wrapping at either end. */
private fun zapStep(
    isLive: MutableState<Boolean>, channels: MutableState<List<Tile>>,
    playingId: MutableState<String>, st: PlayerState, engine: VlcEngine,
    scope: CoroutineScope, autoRetry: MutableIntState,
    knownVideo: MutableState<String?>, knownAudio: MutableState<String?>,
    behindLive: MutableState<Boolean>, currentUrl: MutableState<String>,
    currentTitle: MutableState<String>, currentEpgId: MutableState<String>,
    error: MutableState<String?>, zapBanner: MutableState<String?>,
    castAttempt: MutableIntState, castTarget: State<CastTarget?>,
    direction: Int,
) {
    if (!readIsLive(isLive)) return
    val list = readChannels(channels)
    if (list.isEmpty()) return
    // indexOfFirst gives -1 when the playing id is not in the list. Zapping forward then starts at
    // index 0 and zapping backward at the last index.
    val idx = list.indexOfFirst { it.id == readPlayingId(playingId) }
    val next = when {
        idx >= 0 -> idx + direction
        direction > 0 -> 0
        else -> list.lastIndex
    }
    // Kotlin's % keeps the sign of the dividend, so adding size before the second modulo wraps
    // negatives. For example, with size 5, idx 0 and direction -1, next is -1, and ((-1 % 5) + 5)
    // % 5 gives 4.
    val target = ((next % list.size) + list.size) % list.size
    playChannel(
        st, engine, scope, isLive, playingId, autoRetry, knownVideo, knownAudio,
        behindLive, currentUrl, currentTitle, currentEpgId, error, zapBanner,
        castAttempt, castTarget, list[target],
    )
}

/** Jumps to the most recently played channel from `recentChannels` that is
 *  not the one currently playing. */
private fun zapBack(
    playingId: MutableState<String>, st: PlayerState, engine: VlcEngine,
    scope: CoroutineScope, isLive: MutableState<Boolean>,
    autoRetry: MutableIntState, knownVideo: MutableState<String?>,
    knownAudio: MutableState<String?>, behindLive: MutableState<Boolean>,
    currentUrl: MutableState<String>, currentTitle: MutableState<String>,
    currentEpgId: MutableState<String>, error: MutableState<String?>,
    zapBanner: MutableState<String?>, castAttempt: MutableIntState,
    castTarget: State<CastTarget?>,
) {
    // Returns without zapping when every recent entry is the playing channel or the list is empty.
    // playChannel still ignores the request outside live playback.
    val last = Repo.recentChannels.firstOrNull { it.id != readPlayingId(playingId) } ?: return
    playChannel(
        st, engine, scope, isLive, playingId, autoRetry, knownVideo, knownAudio,
        behindLive, currentUrl, currentTitle, currentEpgId, error, zapBanner,
        castAttempt, castTarget, last,
    )
}

/*
 * Keyboard input, video drawing, cast start and the cast search label for the player screen, all
 * working on Compose state holders that the caller owns and passes in. A key press first passes
 * Escape and open-menu checks, then marks user activity by bumping a shared counter, and is then
 * sent to the pause, skip, volume, zap, mute, fullscreen or info action. Returning true tells the
 * caller the key was consumed; false lets it pass on.
 */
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
internal fun poke(stamp: MutableLongState) {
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
    error: MutableState<String?>,
    ended: State<Boolean>,
    isLive: MutableState<Boolean>,
    castTarget: State<CastTarget?>,
    currentUrl: MutableState<String>,
    currentTitle: MutableState<String>,
    tvStopped: State<Boolean>,
    paused: State<Boolean>,
    seekable: State<Boolean>,
    behindLive: MutableState<Boolean>,
    tvVolume: State<Int?>,
    zapBanner: MutableState<String?>,
    tvMuted: State<Boolean?>,
    volume: MutableIntState,
    muted: MutableState<Boolean>,
    channels: MutableState<List<Tile>>,
    playingId: MutableState<String>,
    st: PlayerState,
    scope: CoroutineScope,
    autoRetry: MutableIntState,
    knownVideo: MutableState<String?>,
    knownAudio: MutableState<String?>,
    currentEpgId: MutableState<String>,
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
internal fun startCastTo(
    target: CastTarget,
    st: PlayerState,
    engine: VlcEngine,
    scope: CoroutineScope,
    castMenu: MutableState<Boolean>,
    castTarget: State<CastTarget?>,
    error: MutableState<String?>,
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
    startCast(st, engine, scope, castMenu, castTarget, error, casting, isLive, playing, paused, currentUrl, castAttempt, currentTitle, target)
}

/** The searching text adapts to what is really being scanned for. */
@Composable
internal fun CastSearchingText(chromecastAvailable: State<Boolean>) {
    // The label is picked again on each recomposition from chromecastAvailable, so it changes as
    // soon as that state changes.
    Text(
        if (chromecastAvailable.value) "Zoeken naar tv's en Chromecasts…" else "Zoeken naar tv's…",
        color = Lux.textMuted,
    )
}

/*
 * Draws the top strip of the player overlay over a dark-to-clear gradient. The strip holds a back
 * button, an optional live pill, the title with now/next EPG pills, and a right-hand cluster of
 * cast, track, info and aspect controls. Almost every action writes to the shared MutableState
 * holders it was given, or calls the VlcEngine, or does both. Whenever the source or cast target
 * changes, it restarts playback through startCurrent, passing the same error, castAttempt,
 * castTarget, currentUrl, isLive and currentTitle holders, so the restarted stream reports back
 * into the same state that this bar reads.
 */
// Top bar of the player overlay: back button, live pill, title, EPG lines, cast, track,
// info and aspect controls.
@Composable
    private fun AnimatedVisibilityScope.PlayerTopBar(
        onBack: () -> Unit,
        casting: Boolean,
        isLive: MutableState<Boolean>,
        st: PlayerState,
        castTarget: State<CastTarget?>,
        engine: VlcEngine,
        scope: CoroutineScope,
        behindLive: MutableState<Boolean>,
        error: MutableState<String?>,
        castAttempt: MutableIntState,
        currentUrl: MutableState<String>,
        currentTitle: MutableState<String>,
        nowNext: State<Pair<EpgEntry?, EpgEntry?>>,
        castAvailable: State<Boolean>,
        castMenu: MutableState<Boolean>,
        playing: State<Boolean>,
        paused: State<Boolean>,
        castTargets: State<List<CastTarget>>,
        castBlocked: State<Boolean>,
        castSearching: State<Boolean>,
        chromecastAvailable: State<Boolean>,
        audioTracks: State<List<TrackOption>>,
        subtitleTracks: State<List<TrackOption>>,
        showTracks: MutableState<Boolean>,
        showInfo: MutableState<Boolean>,
        modeIndex: MutableIntState,
    ) {
        // The gradient runs from 0xCC black at the top to transparent at the bottom. The extra
        // 28dp of bottom padding lets it fade out below the controls, so the text stays readable
        // over bright video.
        Row(
            Modifier
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0xCC000000),
                            Color.Transparent
                        )
                    )
                )
                .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 28.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The back button only forwards to the caller's onBack and does not touch engine or
            // state itself.
            PlayerButton(
                Icons.AutoMirrored.Filled.ArrowBack,
                "Terug",
                onBack
            )
    
            // The live pill appears only for live streams that play locally, because it has
            // nothing to jump back to while the video runs on a cast target.
            if (isLive.value && !casting) {
                Spacer(Modifier.width(10.dp))
                Box(Modifier.padding(top = 4.dp)) {
                    // LivePill gets true when the stream is not marked as behind live. Tapping it
                    // first clears behindLive and then restarts the current item at 0 once a connection is
                    // free, so the pill state flips before the new stream starts.
                    LivePill(!behindLive.value) {
                        behindLive.value = false
                        startCurrent(
                            st = st, engine = engine, scope = scope,
                            error = error,
                            castAttempt = castAttempt, castTarget = castTarget,
                            currentUrl = currentUrl, isLive = isLive, currentTitle = currentTitle,
                            startMs = 0L, waitFree = true
                        )
                    }
                }
            }
    
            // The weight of 1 makes this column take all the width left after the back button, the
            // pill and the right-hand controls, so a long title is ellipsized rather than pushing
            // the controls off screen.
            Column(
                Modifier
                    .weight(1f)
                    .padding(horizontal = 14.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                // Live titles are shown as they stand, and only non-live titles pass through
                // cleanTitle.
                val displayTitle = currentTitle.value
                Text(
                    (if (isLive.value) displayTitle else cleanTitle(displayTitle)),
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleLarge,
                    fontFamily = FontFamily.Serif
                )
    
                // nowNext holds a pair in which either side may be null. Each pill is drawn only
                // for its non-null side, so an empty EPG leaves just the title.
                val (current, next) = nowNext.value
                current?.let { now ->
                    EpgPill(
                        "Nu ${clockTime(now.start)}–${clockTime(now.end)}  ${now.title}"
                    )
                }
                // The next entry shows only its start time, while the current entry shows both its
                // start and end times.
                next?.let { upcoming ->
                    EpgPill("Straks ${clockTime(upcoming.start)}  ${upcoming.title}")
                }
            }
    
            // The buttons here are laid out left to right as cast, tracks, info and aspect. Only
            // the cast and tracks buttons can disappear.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The whole cast control, including its menu, is left out when castAvailable is
                // false.
                if (castAvailable.value) {
                    Box {
                        // Pressing the button starts cast discovery before it opens the menu, so
                        // the target list and the search status can update while the menu is
                        // visible. The icon and the active flag follow whether casting is in
                        // progress.
                        PlayerButton(
                            if (casting) Icons.Filled.CastConnected else Icons.Filled.Cast,
                            "Casten",
                            {
                                engine.startCastDiscovery()
                                castMenu.value = true
                            },
                            highlight = casting
                        )
                        // The menu's open state lives only in castMenu. Every item that acts
                        // clears it before doing its work, and dismissing the menu also clears it.
                        DropdownMenu(
                            expanded = castMenu.value,
                            onDismissRequest = { castMenu.value = false }
                        ) {
                            CastMenuContent(
                                casting, castTarget, st, playing, paused, engine, scope, castMenu, error,
                                isLive, currentUrl, castAttempt, currentTitle, castTargets, castBlocked,
                                castSearching, chromecastAvailable
                            )
                        }
                    }
                }
                // The track button is hidden while casting, and otherwise shown only when
                // hasTrackChoice accepts the current audio and subtitle lists. Tapping it only
                // sets showTracks, and another composable must act on that flag.
                if (!casting && hasTrackChoice(
                        audioTracks.value,
                        subtitleTracks.value
                    )
                ) {
                    PlayerButton(
                        Icons.Filled.Subtitles,
                        "Audio en ondertitels",
                        { showTracks.value = true }
                    )
                }
                // The info button toggles showInfo and shows itself as active while the info panel
                // flag is set.
                PlayerButton(
                    Icons.Filled.Info,
                    "Stream-info (I)",
                    { showInfo.value = !showInfo.value },
                    highlight = showInfo.value
                )
                // This aspect control is a clickable row rather than a PlayerButton.
                // focusProperties with canFocus set to true lets it receive focus alongside the
                // other controls.
                Row(
                    Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color(0x99000000))
                        .focusProperties { canFocus = true }
                        .clickable {
                            // The index cycles through aspectNames and wraps with the modulo. With
                            // three names, for example, index 2 becomes 0 on the next tap.
                            modeIndex.intValue = (modeIndex.intValue + 1) % aspectNames.size
                            // Each new index is written to Repo.resizeMode immediately, so the
                            // chosen mode is stored outside this composable as well as in
                            // modeIndex.
                            Repo.resizeMode = modeIndex.intValue
                        }
                        .padding(horizontal = 14.dp, vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Filled.AspectRatio, null,
                        tint = Color.White, modifier = Modifier.padding(end = 8.dp)
                    )
                    // The label reads aspectNames at modeIndex, so modeIndex must always stay
                    // within the bounds of that list. The modulo above keeps it there as long as
                    // the value starts in range.
                    Text(
                        aspectNames[modeIndex.intValue],
                        color = Color.White,
                        style = MaterialTheme.typography.labelLarge
                    )
                }
            }
        }
    }

/*
 * Builds the player's control column over the video and supplies the handlers behind its seek bar
 * and volume slider. The composable only reads shared Compose state and passes long lists of it on
 * to the zap, guide and progress helpers. It draws its buttons in a fixed order: zap up, menu,
 * guide, zap down and back. The zap and back buttons appear only when canZap is true, and the
 * guide only during live playback. The seek helpers work as a pair: drag updates store a pending
 * fraction, and commitSeek turns it into a position and then clears it.
 */
/**
 * Kolom met besturingsknoppen over de video: zappen, menu, tv-gids (alleen live)
 * en terug naar de vorige zender.
 */
@Composable
private fun AnimatedVisibilityScope.PlayerControlsContent(
    canZap: Boolean,
    st: PlayerState,
    engine: VlcEngine,
    scope: CoroutineScope,
    castTarget: State<CastTarget?>,
    casting: Boolean,
    playing: State<Boolean>,
    paused: State<Boolean>,
    onOpenGuide: (Tile) -> Unit,
    isLive: MutableState<Boolean>,
    channels: MutableState<List<Tile>>,
    playingId: MutableState<String>,
    autoRetry: MutableIntState,
    knownVideo: MutableState<String?>,
    knownAudio: MutableState<String?>,
    behindLive: MutableState<Boolean>,
    currentUrl: MutableState<String>,
    currentTitle: MutableState<String>,
    currentEpgId: MutableState<String>,
    error: MutableState<String?>,
    zapBanner: MutableState<String?>,
    castAttempt: MutableIntState,
    showMenu: MutableState<Boolean>,
) {
            // Buttons are stacked top to bottom, 10 dp apart and centred, with 20 dp of space
            // below the column.
            Column(
                Modifier.padding(bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
            // Zapknoppen omhoog/omlaag: alleen als er gezapt kan worden.
            if (canZap) {
                PlayerButton(
                    Icons.Filled.KeyboardArrowUp,
                    "Volgende zender (PageUp)",
                    {
                        // Step +1 moves forward through the channel list, and the down button
                        // passes -1 to the same function with the same state.
                        zapStep(isLive, channels, playingId, st, engine, scope, autoRetry, knownVideo, knownAudio, behindLive, currentUrl, currentTitle, currentEpgId, error, zapBanner, castAttempt, castTarget, 1)
                    },
                    size = 44,
                )
            }
            // Open het menu met zenders, films en series.
            PlayerButton(
                Icons.AutoMirrored.Filled.List,
                "Menu: zenders, films en series",
                { showMenu.value = true },
                size = 44,
            )
            // Tv-gids / terugkijken: alleen bij live.
            if (isLive.value) {
                // This button exists only while isLive is true, so it disappears as soon as
                // playback is no longer live.
                PlayerButton(
                    Icons.Filled.DateRange,
                    "Tv-gids en terugkijken",
                    {
                        // Zoek de huidige zender op (of bouw er een uit id en titel),
                        // sla de voortgang op en open dan de gids.
                        val tile = channels.value.firstOrNull { it.id == playingId.value }
                            ?: Tile(id = playingId.value, name = currentTitle.value, image = null, rating = null)
                        // Progress is saved first, and only then is onOpenGuide called with the
                        // tile. If the playing id is not in channels, the tile is built from the
                        // id and current title, with no logo or group.
                        saveProgress(st, casting, engine, isLive, playing, paused, currentUrl)
                        onOpenGuide(tile)
                    },
                    size = 44,
                )
            }
            if (canZap) {
                PlayerButton(
                    Icons.Filled.KeyboardArrowDown,
                    "Vorige zender in de lijst (PageDown)",
                    {
                        zapStep(isLive, channels, playingId, st, engine, scope, autoRetry, knownVideo, knownAudio, behindLive, currentUrl, currentTitle, currentEpgId, error, zapBanner, castAttempt, castTarget, -1)
                    },
                    size = 44,
                )
                // Terug naar de zender die hiervoor speelde.
                PlayerButton(
                    Icons.Filled.History,
                    "Terug naar de zender hiervoor",
                    {
                        // Unlike zapStep, zapBack takes no channel list and no direction.
                        zapBack(playingId, st, engine, scope, isLive, autoRetry, knownVideo, knownAudio, behindLive, currentUrl, currentTitle, currentEpgId, error, zapBanner, castAttempt, castTarget)
                    },
                    size = 44,
                )
            }
        }
    }

private fun updateDragFraction(
    length: State<Long>,
    dragFraction: MutableState<Float?>,
    fraction: Float,
) {
    // When the length is zero or less, the drag is ignored and dragFraction keeps its previous
    // value, so nothing is stored for streams without a known length.
    if (length.value > 0L) dragFraction.value = fraction
}

@Suppress("LongParameterList")
private fun commitSeek(
    dlnaCasting: Boolean,
    engine: VlcEngine,
    length: State<Long>,
    ended: State<Boolean>,
    tvStopped: State<Boolean>,
    castTarget: State<CastTarget?>,
    currentUrl: MutableState<String>,
    isLive: MutableState<Boolean>,
    currentTitle: MutableState<String>,
    dragFraction: MutableState<Float?>,
    fraction: Float,
) {
    if (length.value > 0L) {
        // The fraction scales the length and the result is truncated; for example, 0.25 of
        // 3,600,000 gives 900,000.
        val target = (fraction * length.value).toLong()
        // Afgelopen, of de tv is gestopt: opnieuw starten op de gekozen positie.
        if (ended.value || (dlnaCasting && tvStopped.value)) {
            // When the stream has ended, or a DLNA cast reports that the TV has stopped, playback
            // restarts through playOn at the target instead of seeking.
            playOn(engine, isLive, currentTitle, castTarget.value, currentUrl.value, target)
        } else {
            engine.seekTo(target)
        }
    }
    // The fraction is always cleared, even when the length was unknown, so releasing the slider
    // ends the drag in every case.
    dragFraction.value = null
}

private fun onVolumeSlider(
    dlnaCasting: Boolean,
    engine: VlcEngine,
    tvVolume: State<Int?>,
    zapBanner: MutableState<String?>,
    tvMuted: State<Boolean?>,
    volume: MutableIntState,
    muted: MutableState<Boolean>,
    fraction: Float,
) {
    // The 0 to 1 fraction becomes a whole percentage by truncation, so 0.456 gives 45, and it is
    // applied with instant = false.
    setVol(dlnaCasting, engine, tvVolume, zapBanner, tvMuted, volume, muted, (fraction * 100).toInt(), instant = false)
}

private fun onVolumeSliderDone(
    dlnaCasting: Boolean,
    engine: VlcEngine,
    tvVolume: State<Int?>,
    zapBanner: MutableState<String?>,
    tvMuted: State<Boolean?>,
    volume: MutableIntState,
    muted: MutableState<Boolean>,
    fraction: Float,
) {
    // This uses the same conversion as onVolumeSlider but leaves out the instant argument, so
    // setVol's default for it applies.
    setVol(dlnaCasting, engine, tvVolume, zapBanner, tvMuted, volume, muted, (fraction * 100).toInt())
}

/*
 * Provides the player screen's overlays and pick handlers. The zap banner and stream-info panel
 * are BoxScope overlays that fade in and out with the MutableState they are given. The handlers
 * receive the screen's state holders and PlayerState and route each pick one of two ways: a
 * channel picked while live plays in place through playChannel, and anything else goes through
 * leaveFor, which hands a URL and title to onSwitch. Tile and episode picks first cancel
 * st.pickJob, so only the newest pick can finish. All shared state lives in the passed holders, so
 * every write here triggers a recomposition of the screen.
 */
@Composable
private fun BoxScope.ZapBanner(zapBanner: MutableState<String?>) {
    // The banner shows while zapBanner holds text. Setting it to null is the only way to fade it
    // out.
    AnimatedVisibility(
        visible = zapBanner.value != null,
        modifier = Modifier.align(Alignment.TopCenter),
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        // orEmpty is needed because AnimatedVisibility still draws this content during the
        // fade-out, when the value is already null.
        Text(
            zapBanner.value.orEmpty(),
            color = Color.White, style = MaterialTheme.typography.titleSmall,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .padding(top = 84.dp)
                .widthIn(max = 640.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xCC000000))
                .padding(horizontal = 14.dp, vertical = 8.dp)
        )
    }
}

/**
 * Several holders are passed only so they can be forwarded to playChannel or leaveFor. The branch
 * depends on whether the player is currently live.
 */
private fun zapListTileClicked(isLive: MutableState<Boolean>, channels: MutableState<List<Tile>>, st: PlayerState, engine: VlcEngine, scope: CoroutineScope, playingId: MutableState<String>, autoRetry: MutableIntState, knownVideo: MutableState<String?>, knownAudio: MutableState<String?>, behindLive: MutableState<Boolean>, currentUrl: MutableState<String>, currentTitle: MutableState<String>, currentEpgId: MutableState<String>, error: MutableState<String?>, zapBanner: MutableState<String?>, castAttempt: MutableIntState, castTarget: State<CastTarget?>, showMenu: MutableState<Boolean>, casting: Boolean, playing: State<Boolean>, paused: State<Boolean>, onSwitch: (String, String, Boolean, String) -> Unit, list: List<Tile>, tile: Tile) {
    // When already live, the picked list replaces channels and the tile plays in this same player.
    // The menu is closed only after playChannel has been called.
    if (isLive.value) {
        channels.value = list
        playChannel(st, engine, scope, isLive, playingId, autoRetry, knownVideo, knownAudio, behindLive, currentUrl, currentTitle, currentEpgId, error, zapBanner, castAttempt, castTarget, tile)
        showMenu.value = false
    } else {
        // Not live: leave the current film or episode for the picked channel, keeping this zap list.
        Repo.zapList = list
        // The channel is noted as played before leaving, so it is recorded even though this screen
        // is being switched away from.
        Repo.noteChannelPlayed(tile)
        // leaveFor gets the live URL built from tile.id and zap = true. The epgId argument carries
        // tile.id only when the tile has an epgId; otherwise it is an empty string.
        leaveFor(st, engine, scope, showMenu, currentUrl, zapBanner, casting, isLive, playing, paused, onSwitch, Repo.liveUrl(tile.id), tile.name, true, if (tile.epgId != null) tile.id else "")
    }
}

/**
 * This handler closes the menu and shows a loading banner right away, then does the rest of the
 * work in a coroutine.
 */
private fun pickTileFromList(st: PlayerState, scope: CoroutineScope, showMenu: MutableState<Boolean>, zapBanner: MutableState<String?>, casting: Boolean, engine: VlcEngine, isLive: MutableState<Boolean>, playing: State<Boolean>, paused: State<Boolean>, currentUrl: MutableState<String>, onSwitch: (String, String, Boolean, String) -> Unit, tile: Tile) {
    // Cancelling the previous job first means that after rapid picks only the last one keeps
    // running.
    st.pickJob?.cancel()
    showMenu.value = false
    zapBanner.value = "Film laden…"
    // The job is stored in st.pickJob so that a later tile or episode pick can cancel it.
    st.pickJob = scope.launch {
        openMovie(tile, zapBanner, st, casting, engine, isLive, playing, paused, currentUrl, scope, showMenu, onSwitch)
    }
}

private fun episodePicked(st: PlayerState, casting: Boolean, engine: VlcEngine, isLive: MutableState<Boolean>, playing: State<Boolean>, paused: State<Boolean>, currentUrl: MutableState<String>, scope: CoroutineScope, showMenu: MutableState<Boolean>, zapBanner: MutableState<String?>, onSwitch: (String, String, Boolean, String) -> Unit, show: ShowDetail, ep: Episode) {
    // Cancel any in-flight tile pick — the episode supersedes it.
    st.pickJob?.cancel()
    // For example, season 1, episode 3 gives "S01E03 · " followed by the episode name. Numbers
    // above 99 print in full.
    val label = "S%02dE%02d · %s".format(ep.season, ep.number, episodeName(ep))
    val url = Repo.episodeUrl(ep.id, ep.containerExt)
    // This must run before nowPlaying is set, while currentUrl and the engine position still belong to
    // the outgoing item.
    saveProgress(st, casting, engine, isLive, playing, paused, currentUrl) // bookmark the outgoing film/episode
    // Record the picked episode as now playing.
    Repo.nowPlaying = WatchEntry.forEpisode(show, ep, url, label)
    // zap = false and an empty epgId mark this as a regular video switch, not a channel switch.
    leaveFor(st, engine, scope, showMenu, currentUrl, zapBanner, casting, isLive, playing, paused, onSwitch, url, "${cleanTitle(show.name)} – $label", zap = false, epgId = "")
}

@Composable
private fun BoxScope.InfoPanel(infoRows: MutableState<List<Pair<String, String>>>) {
    // Toggled stream info rows.
    AnimatedVisibility(
        visible = infoRows.value.isNotEmpty(),
        modifier = Modifier.align(Alignment.TopEnd),
        enter = fadeIn(), exit = fadeOut(),
    ) {
        // The panel shows only while there are rows, so clearing the list hides it.
        StreamInfoPanel(infoRows.value, Modifier.padding(top = 76.dp, end = 16.dp))
    }
}

/** Restarts the current stream from its resume point, resetting the auto-retry count. */
private fun retryCurrent(autoRetry: MutableIntState, engine: VlcEngine, isLive: MutableState<Boolean>, currentUrl: MutableState<String>, st: PlayerState, scope: CoroutineScope, error: MutableState<String?>, castAttempt: MutableIntState, castTarget: State<CastTarget?>, currentTitle: MutableState<String>) { autoRetry.intValue = 0; startCurrent(st, engine, scope, error, castAttempt, castTarget, currentUrl, isLive, currentTitle, startMs = resumePoint(engine, isLive, currentUrl), waitFree = true) }

/** A cast picker entry: the title (gold when selected, muted when unavailable) and a detail line. */
@Composable
private fun CastMenuItemText(wide: Boolean, selected: Boolean, enabled: Boolean, title: String, detail: String) {
    // The item stays at least 240dp wide and at most 460dp when wide, or 380dp otherwise.
    Column(Modifier.widthIn(min = 240.dp, max = if (wide) 460.dp else 380.dp).padding(vertical = 4.dp)) {
        // Selected takes precedence: a selected item is gold even when it is disabled.
        Text(
            title,
            color = if (selected) Lux.gold else if (enabled) Lux.text else Lux.textMuted,
            style = MaterialTheme.typography.bodyLarge, maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // A wide item lets the detail wrap to 4 lines instead of 2 before it is cut off with an
        // ellipsis.
        Text(
            detail, color = Lux.textMuted,
            style = MaterialTheme.typography.labelMedium, maxLines = if (wide) 4 else 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/*
 * Provides a private composable that shows a cast menu entry's vector icon, coloured from the
 * shared Lux palette.
 */
// Draws the icon of a cast menu item, tinted gold when selected and muted otherwise.
@Composable
private fun CastMenuItemIcon(icon: ImageVector, selected: Boolean) {
    // A null contentDescription makes accessibility services treat the icon as decorative, so any
    // spoken label has to come from elsewhere.
    Icon(
        imageVector = icon,
        contentDescription = null,
        tint = if (selected) Lux.gold else Lux.textMuted,
    )
}

/*
 * The screen's remaining actions: casting, pause, skip, volume, mute, leaving for another item,
 * reloading a catch-up that is still growing, and the bottom bar that offers them.
 */

/**
 * Moves playback to [target] from the point reached here, or back to this computer when target is
 * null; going back while nothing is cast only closes the menu.
 */
internal fun startCast(
    st: PlayerState, engine: VlcEngine, scope: CoroutineScope, castMenu: MutableState<Boolean>,
    castTarget: State<CastTarget?>, error: MutableState<String?>, casting: Boolean,
    isLive: MutableState<Boolean>, playing: State<Boolean>, paused: State<Boolean>,
    currentUrl: MutableState<String>, castAttempt: MutableIntState, currentTitle: MutableState<String>,
    target: CastTarget?,
) {
    writeCastMenu(castMenu, false)
    if (target == null && readCastTarget(castTarget) == null) return
    saveProgress(st, casting, engine, isLive, playing, paused, currentUrl)
    val pos = resumePoint(engine, isLive, currentUrl)
    st.transferJob?.cancel()
    writeError(error, null)
    writeCastAttempt(castAttempt, readCastAttempt(castAttempt) + 1)
    // cast(null, …) also clears the shared cast target, which a plain play would leave set.
    if (target == null) engine.cast(null, readCurrentUrl(currentUrl), pos)
    else playOn(engine, isLive, currentTitle, target, readCurrentUrl(currentUrl), pos)
}

/** Pauses or goes on; an ended stream starts over and one stopped on the tv plays there again. */
private fun togglePause(
    dlnaCasting: Boolean, engine: VlcEngine, error: MutableState<String?>, ended: State<Boolean>,
    isLive: MutableState<Boolean>, castTarget: State<CastTarget?>, currentUrl: MutableState<String>,
    currentTitle: MutableState<String>, tvStopped: State<Boolean>, paused: State<Boolean>,
) {
    if (readError(error) != null) return
    when {
        readEnded(ended) ->
            playOn(engine, isLive, currentTitle, readCastTarget(castTarget), readCurrentUrl(currentUrl), 0L)
        dlnaCasting && readTvStopped(tvStopped) -> playOn(
            engine, isLive, currentTitle, readCastTarget(castTarget), readCurrentUrl(currentUrl),
            resumePoint(engine, isLive, currentUrl),
        )
        else -> engine.setPaused(!readPaused(paused))
    }
}

/** Jumps [deltaMs] when the stream can seek; going back in a live stream leaves the live edge. */
private fun skipBy(
    engine: VlcEngine, seekable: State<Boolean>, isLive: MutableState<Boolean>,
    behindLive: MutableState<Boolean>, deltaMs: Int,
) {
    if (!readSeekable(seekable)) return
    engine.skip(deltaMs.toLong())
    if (readIsLive(isLive) && deltaMs < 0) writeBehindLive(behindLive, true)
}

/**
 * Sets the tv's volume while casting to a DLNA tv, else this computer's (kept for the next start);
 * a new level also ends muting. A drag ([instant] false) sends the tv only its final level.
 * Returns whether a new level was set.
 */
private fun setVol(
    dlnaCasting: Boolean, engine: VlcEngine, tvVolume: State<Int?>, zapBanner: MutableState<String?>,
    tvMuted: State<Boolean?>, volume: MutableIntState, muted: MutableState<Boolean>, percent: Int,
    instant: Boolean = true,
): Boolean {
    val p = percent.coerceIn(0, 100)
    if (dlnaCasting) {
        if (!instant || p == readTvVolume(tvVolume)) return false
        if (readTvMuted(tvMuted) == true) engine.setTvMuted(false)
        return engine.setTvVolume(p)
    }
    writeVolume(volume, p)
    Repo.volume = p
    engine.setVolume(p)
    if (readMuted(muted)) {
        writeMuted(muted, false)
        engine.setMuted(false)
        VlcRuntime.mutedPref = false
    }
    return true
}

/** Mutes or unmutes the tv while casting to a DLNA tv, else this computer (kept for the next start). */
private fun toggleMute(
    dlnaCasting: Boolean, engine: VlcEngine, tvMuted: State<Boolean?>, tvVolume: State<Int?>,
    zapBanner: MutableState<String?>, muted: MutableState<Boolean>,
) {
    if (dlnaCasting) {
        val m = readTvMuted(tvMuted) != true
        engine.setTvMuted(m)
        writeZapBanner(zapBanner, if (m) "Geluid tv uit" else "Volume tv ${readTvVolume(tvVolume) ?: 0}%")
    } else {
        val m = !readMuted(muted)
        writeMuted(muted, m)
        engine.setMuted(m)
        VlcRuntime.mutedPref = m
        writeZapBanner(zapBanner, if (m) "Geluid uit" else "Geluid aan")
    }
}

/** Hands [url] to the navigation, which opens a new player in place of this one. */
internal fun leaveFor(
    st: PlayerState, engine: VlcEngine, scope: CoroutineScope, showMenu: MutableState<Boolean>,
    currentUrl: MutableState<String>, zapBanner: MutableState<String?>, casting: Boolean,
    isLive: MutableState<Boolean>, playing: State<Boolean>, paused: State<Boolean>,
    onSwitch: (String, String, Boolean, String) -> Unit, url: String, title: String, zap: Boolean,
    epgId: String,
) {
    writeShowMenu(showMenu, false)
    writeZapBanner(zapBanner, null)
    saveProgress(st, casting, engine, isLive, playing, paused, currentUrl)
    onSwitch(url, title, zap, epgId)
}

/**
 * A catch-up of a programme that is still on the air grows while it plays, so it ends or fails
 * before the programme's length in its url: reload it at the point reached. Returns true when it
 * reloads; three reloads in a row that get no further count as a real end.
 */
private fun reloadGrowingCatchup(
    st: PlayerState, engine: VlcEngine, scope: CoroutineScope, isLive: MutableState<Boolean>,
    currentUrl: MutableState<String>, error: MutableState<String?>, zapBanner: MutableState<String?>,
    castTarget: State<CastTarget?>, currentTitle: MutableState<String>, failed: Boolean,
): Boolean {
    val url = readCurrentUrl(currentUrl)
    val minutes = catchupMinutes.find(url)?.groupValues?.get(1)?.toLongOrNull() ?: return false
    val pos = engine.time.value
    if (readIsLive(isLive) || pos >= (minutes - 1) * 60_000L) return false
    if (st.growUrl != url) {
        st.growUrl = url
        st.growPos = -1L
        st.growStalls = 0
    }
    st.growStalls = if (pos > st.growPos) 0 else st.growStalls + 1
    if (st.growStalls >= 3) return false
    st.growPos = pos
    writeError(error, null)
    writeZapBanner(zapBanner, "Uitzending loopt nog, verder laden…")
    st.transferJob?.cancel()
    st.transferJob = scope.launch {
        // Gives the server time to add to the recording.
        delay(if (failed) 3000L else 1000L)
        if (!st.leaving && readCurrentUrl(currentUrl) == url) {
            playOn(engine, isLive, currentTitle, readCastTarget(castTarget), url, pos)
        }
    }
    return true
}

/** Bottom bar: pause, skip, the position bar with its times, mute, volume and full screen. */
@Composable
private fun PlayerBottomBar(
    isLive: MutableState<Boolean>, dragFraction: MutableState<Float?>, length: State<Long>,
    time: State<Long>, ended: State<Boolean>, dlnaCasting: Boolean, tvStopped: State<Boolean>,
    engine: VlcEngine, castTarget: State<CastTarget?>, currentUrl: MutableState<String>,
    currentTitle: MutableState<String>, paused: State<Boolean>, seekable: State<Boolean>,
    shownMuted: Boolean, shownVolume: Int, tvMuted: State<Boolean?>, tvVolume: State<Int?>,
    fullscreen: Boolean, onToggleFullscreen: () -> Unit, error: MutableState<String?>,
    behindLive: MutableState<Boolean>, zapBanner: MutableState<String?>, muted: MutableState<Boolean>,
    volume: MutableIntState,
) {
    Row(
        Modifier
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xCC000000))))
            .padding(start = 16.dp, end = 16.dp, top = 28.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BarButton(
            if (paused.value || ended.value) Icons.Filled.PlayArrow else Icons.Filled.Pause,
            "Afspelen / pauze (spatie)",
            { togglePause(dlnaCasting, engine, error, ended, isLive, castTarget, currentUrl, currentTitle, tvStopped, paused) },
        )
        if (seekable.value) {
            BarButton(Icons.Filled.FastRewind, "10 s terug (←)", { skipBy(engine, seekable, isLive, behindLive, -10_000) })
            BarButton(Icons.Filled.FastForward, "10 s vooruit (→)", { skipBy(engine, seekable, isLive, behindLive, 10_000) })
        }
        // Only content with a known length gets the position bar; a drag shows where it will land.
        if (!isLive.value && length.value > 0) {
            val f = dragFraction.value ?: (time.value.toFloat() / length.value)
            Text(clock((f * length.value).toLong()), color = Color.White, style = MaterialTheme.typography.labelLarge)
            SlideBar(
                f,
                { updateDragFraction(length, dragFraction, it) },
                { commitSeek(dlnaCasting, engine, length, ended, tvStopped, castTarget, currentUrl, isLive, currentTitle, dragFraction, it) },
                Modifier.weight(1f),
            )
            Text(clock(length.value), color = Color.White, style = MaterialTheme.typography.labelLarge)
        } else {
            Spacer(Modifier.weight(1f))
        }
        BarButton(
            if (shownMuted) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
            "Geluid uit / aan (M)",
            { toggleMute(dlnaCasting, engine, tvMuted, tvVolume, zapBanner, muted) },
        )
        SlideBar(
            shownVolume / 100f,
            { onVolumeSlider(dlnaCasting, engine, tvVolume, zapBanner, tvMuted, volume, muted, it) },
            { onVolumeSliderDone(dlnaCasting, engine, tvVolume, zapBanner, tvMuted, volume, muted, it) },
            Modifier.width(110.dp),
        )
        BarButton(
            if (fullscreen) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen,
            "Volledig scherm (F)",
            onToggleFullscreen,
        )
    }
}
