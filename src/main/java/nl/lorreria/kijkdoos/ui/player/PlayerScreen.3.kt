/*
 * Player control logic: it saves and restores playback positions, starts playback locally or on a
 * cast target, and zaps between live channels. Callers pass Compose state holders, and small
 * accessors read or write them at call time. PlayerState carries the shared transferJob, pickJob
 * and leaving flag. A delayed start stops the engine and launches a coroutine stored in
 * transferJob, which checks leaving before it calls playOn. Every new start cancels the previous
 * job, so only the latest request plays. zapStep and zapBack choose a channel and hand it to
 * playChannel, which resets per-stream state before the delayed restart.
 */
package nl.lorreria.kijkdoos.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.Tile
import nl.lorreria.kijkdoos.player.CastTarget
import nl.lorreria.kijkdoos.player.VlcEngine
import nl.lorreria.kijkdoos.ui.cleanTitle

/**
 * Each accessor takes the holder itself rather than a snapshot value, so every read sees the state
 * as it is at the moment of the call.
 */
private fun readCastAvailable(s: State<Boolean>) = s.value
private fun readChromecastAvailable(s: State<Boolean>) = s.value
private fun readCastTargets(s: State<List<CastTarget>>) = s.value
private fun readCastTarget(s: State<CastTarget?>) = s.value
private fun readCastSearching(s: State<Boolean>) = s.value
private fun readTvVolume(s: State<Int?>) = s.value
private fun readTvMuted(s: State<Boolean?>) = s.value
private fun readTvStopped(s: State<Boolean>) = s.value
private fun readCastBlocked(s: State<Boolean>) = s.value
private fun readOriginList(s: androidx.compose.runtime.MutableState<List<Tile>>) = s.value
private fun writeOriginList(s: androidx.compose.runtime.MutableState<List<Tile>>, v: List<Tile>) { s.value = v }
private fun readChannels(s: androidx.compose.runtime.MutableState<List<Tile>>) = s.value
private fun writeChannels(s: androidx.compose.runtime.MutableState<List<Tile>>, v: List<Tile>) { s.value = v }

private fun readPlayingId(s: MutableState<String?>) = s.value
private fun writePlayingId(s: MutableState<String?>, v: String?) { s.value = v }

/** Saves the playback position of non-live streams, unless a transfer job is
 *  still running or a cast is neither playing nor paused. */
fun saveProgress(
    st: PlayerState, casting: Boolean, engine: VlcEngine,
    isLive: MutableState<Boolean>, playing: State<Boolean>,
    paused: State<Boolean>, currentUrl: MutableState<String?>,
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
    engine: VlcEngine, isLive: MutableState<Boolean>, currentUrl: MutableState<String?>,
): Long = if (readIsLive(isLive)) 0L else {
    // takeIf yields null for zero or negative time. For example, after engine.stop() a time of 0
    // falls back to the saved position, while a time of 12000 resumes at 12000 ms.
    engine.time.value.takeIf { it > 0 } ?: Repo.savedPosition(readCurrentUrl(currentUrl))
}

// Casts to the target when one is selected, otherwise plays locally.
fun playOn(
    engine: VlcEngine, isLive: MutableState<Boolean>,
    currentTitle: MutableState<String?>,
    target: CastTarget?, u: String, pos: Long,
) {
    if (target != null) engine.cast(
        target, u, pos,
        // Live titles are passed unchanged; other titles are cleaned first.
        if (readIsLive(isLive)) readCurrentTitle(currentTitle)
        else cleanTitle(readCurrentTitle(currentTitle)),
        isLive = readIsLive(isLive)
    )
    else engine.play(u, pos)
}

/** Starts the current URL at `startMs`. With `waitFree` the engine is stopped
 *  first and playback waits for a free connection before starting. */
private fun startCurrent(
    st: PlayerState, engine: VlcEngine, scope: CoroutineScope,
    error: MutableState<String?>, castAttempt: MutableIntState,
    castTarget: State<CastTarget?>, currentUrl: MutableState<String?>,
    isLive: MutableState<Boolean>, currentTitle: MutableState<String?>,
    startMs: Long, waitFree: Boolean,
) {
    // Cancelling first means an earlier start that is still waiting cannot play after this one.
    st.transferJob?.cancel()
    setError(error, null)
    // The attempt counter is bumped on every start, direct or delayed.
    setCastAttempt(castAttempt, readCastAttempt(castAttempt) + 1)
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
    isLive: MutableState<Boolean>, playingId: MutableState<String?>,
    autoRetry: MutableIntState, knownVideo: MutableState<String?>,
    knownAudio: MutableState<String?>, behindLive: MutableState<Boolean>,
    currentUrl: MutableState<String?>, currentTitle: MutableState<String?>,
    currentEpgId: MutableState<String?>, error: MutableState<String?>,
    zapBanner: MutableState<String?>, castAttempt: MutableIntState,
    castTarget: State<CastTarget?>, ch: Tile,
) {
    // Selecting the channel that is already playing does nothing, so re-picking it never restarts
    // the stream.
    if (!readIsLive(isLive) || ch.id == readPlayingId(playingId)) return
    st.transferJob?.cancel()
    // A pending pick job is also cancelled, so it cannot override this channel.
    st.pickJob?.cancel()
    setAutoRetry(autoRetry, 0)
    setKnownVideo(knownVideo, null)
    setKnownAudio(knownAudio, null)
    setBehindLive(behindLive, false)
    // All per-channel state is replaced before the engine stops, so saveProgress and other readers
    // never pair the old position with the new channel.
    writePlayingId(playingId, ch.id)
    setCurrentUrl(currentUrl, Repo.liveUrl(ch.id))
    setCurrentTitle(currentTitle, ch.name)
    // currentEpgId is set to the channel id only when the channel has an epgId.
    setCurrentEpgId(currentEpgId, if (ch.epgId != null) ch.id else "")
    setError(error, null)
    setZapBanner(zapBanner, ch.name)
    Repo.noteChannelPlayed(ch)
    setCastAttempt(castAttempt, readCastAttempt(castAttempt) + 1)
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
    playingId: MutableState<String?>, st: PlayerState, engine: VlcEngine,
    scope: CoroutineScope, autoRetry: MutableIntState,
    knownVideo: MutableState<String?>, knownAudio: MutableState<String?>,
    behindLive: MutableState<Boolean>, currentUrl: MutableState<String?>,
    currentTitle: MutableState<String?>, currentEpgId: MutableState<String?>,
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
    playingId: MutableState<String?>, st: PlayerState, engine: VlcEngine,
    scope: CoroutineScope, isLive: MutableState<Boolean>,
    autoRetry: MutableIntState, knownVideo: MutableState<String?>,
    knownAudio: MutableState<String?>, behindLive: MutableState<Boolean>,
    currentUrl: MutableState<String?>, currentTitle: MutableState<String?>,
    currentEpgId: MutableState<String?>, error: MutableState<String?>,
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
