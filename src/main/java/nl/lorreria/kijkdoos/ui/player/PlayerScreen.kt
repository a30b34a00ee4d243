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

private val catchupMinutes = Regex("/timeshift/[^/]+/[^/]+/(\\d+)/")

// Transparent cursor shown while the controls are hidden.
private val blankCursor: PointerIcon by lazy {
    // Lazy, so the AWT toolkit is first touched when the hidden cursor is first needed; a fresh
    // TYPE_INT_ARGB image has every pixel at zero alpha, and the hotspot sits at its top-left
    // corner.
    PointerIcon(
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
    url: String,
    title: String,
    live: Boolean,
    streamId: String,
    onBack: () -> Unit,
    onOpenGuide: (Tile) -> Unit = {},
    onSwitch: (String, String, Boolean, String) -> Unit = { _, _, _, _ -> },
    fullscreen: Boolean = false,
    onToggleFullscreen: () -> Unit = {},
    initialPanel: PlayerPanel = PlayerPanel.None,
    castCommands: Flow<CastTarget>? = null,
    onEngineReady: ((VlcEngine) -> Unit)? = null,
) {
    val probe = LocalPlayerEngineProbe.current
    // remember makes the engine once per screen instance, so both callbacks fire only at creation;
    // a later change to onEngineReady or the probe never reaches this engine.
    val engine = remember {
        VlcEngine().also {
            onEngineReady?.invoke(it)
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
    val currentUrl = remember { mutableStateOf(url) }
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
    // Each panel flag starts true only for the matching initialPanel, so the screen can open with
    // one panel already showing.
    val showTracks = remember { mutableStateOf(initialPanel == PlayerPanel.Tracks) }
    val showInfo = remember { mutableStateOf(initialPanel == PlayerPanel.Info) }
    val showMenu = remember { mutableStateOf(initialPanel == PlayerPanel.Menu) }
    val castMenu = remember { mutableStateOf(initialPanel == PlayerPanel.Cast) }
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
    val playingId = remember { mutableStateOf(url.substringAfterLast('/').substringBefore('.')) }
    val canZap = isLive.value && channels.value.size > 1

    // Runs once. Volume and mute are applied before playOn so the stream starts at the stored
    // level; live starts at 0 and other content at its saved position. The global cast target is
    // passed so a cast already running continues on the new stream.
    LaunchedEffect(Unit) {
        // Records the channel as played only when its id is in the current zap list.
        channels.value.firstOrNull { it.id == playingId.value }?.let { Repo.noteChannelPlayed(it) }
        engine.setVolume(volume.intValue)
        engine.setMuted(muted.value)
        val start = if (live) 0L else Repo.savedPosition(url)
        playOn(engine, isLive, currentTitle, VlcRuntime.castTarget.value, url, start)
        if (initialPanel == PlayerPanel.Cast) {
            engine.startCastDiscovery()
        }
    }
    // Keyed on the flow itself, so a new flow cancels collection of the old one; each emitted
    // target starts a cast to it.
    LaunchedEffect(castCommands) {
        castCommands?.collect { target ->
            startCast(
                st, engine, scope, castMenu, castTarget, error, casting, isLive, playing, paused,
                currentUrl, castAttempt, currentTitle, target
            )
        }
    }
    // Engine notices reuse the zap banner and its timed hiding.
    LaunchedEffect(engine) {
        engine.notices.collect { zapBanner.value = it }
    }
    // Tells the engine every time the cast menu opens or closes.
    LaunchedEffect(castMenu.value) { engine.castMenuOpen(castMenu.value) }

    // Saves the position once more when the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            saveProgress(st, casting, engine, isLive, playing, paused, currentUrl)
        }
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
                if (!st.leaving && currentUrl.value == failedUrl) {
                    playOn(engine, isLive, currentTitle, castTarget.value, failedUrl, 0L)
                }
            }
            return@LaunchedEffect
        }
        // Reached when there is nothing to reload and no busy-server retry is left; the account
        // (or null) and the engine's cast problem go into the message.
        error.value = describePlaybackFailure(
            casting, castTarget.value?.name, currentUrl.value, knownVideo.value, knownAudio.value, account,
            castDevice = (castTarget.value as? CastTarget.Dlna)?.device,
            castProblem = engine.castProblem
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
                awaitPointerEventScope {
                    while (true) {
                        awaitPointerEvent()
                        activityStamp.longValue = System.currentTimeMillis()
                    }
                }
            }
            .pointerHoverIcon(if (controlsVisible.value) PointerIcon.Default else blankCursor)
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Paints the engine's current frame, scaled by the chosen resize mode.
            drawVideo(engine, modeIndex)
        }
        // Catches taps on the bare video: one tap toggles pause and a double tap toggles
        // fullscreen. Siblings declared later are drawn above it and get pointer events first, so
        // the controls keep their own clicks.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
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
            modifier = Modifier.align(Alignment.CenterEnd),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            PlayerZapRail(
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
                    zapFromMenu(
                        isLive, channels, st, engine, scope, playingId, autoRetry, knownVideo, knownAudio,
                        behindLive, currentUrl, currentTitle, currentEpgId, error, zapBanner, castAttempt,
                        castTarget, showMenu, casting, playing, paused, onSwitch, list, tile
                    )
                },
                { tile ->
                    playFromMenu(
                        st, scope, showMenu, zapBanner, casting, engine, isLive, playing, paused, currentUrl,
                        onSwitch, tile
                    )
                },
                { show, episode ->
                    playEpisodeFromMenu(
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
            StreamInfoPanel(infoRows)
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
                    // Offered only while casting, it starts a cast again with no new target given.
                    if (casting) {
                        OutlinedButton(onClick = {
                            startCast(
                                st, engine, scope, castMenu, castTarget, error, casting, isLive, playing, paused,
                                currentUrl, castAttempt, currentTitle, null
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
