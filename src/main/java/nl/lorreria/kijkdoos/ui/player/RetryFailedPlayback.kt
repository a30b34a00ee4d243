/*
 * Replays a failed stream after waiting for a free connection, but only if the player is still on
 * that URL and not leaving.
 */
package nl.lorreria.kijkdoos.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.player.CastTarget
import nl.lorreria.kijkdoos.player.VlcEngine

/**
 * Waits for a free connection, then plays the failed URL again from the resume point,
 * unless the player is leaving or has already moved on to another URL.
 */
internal suspend fun retryFailedPlayback(
    st: PlayerState,
    failedUrl: String,
    currentUrl: MutableState<String>,
    castTarget: State<CastTarget?>,
    engine: VlcEngine,
    isLive: MutableState<Boolean>,
    currentTitle: MutableState<String>,
) {
    // This suspends, so the player can close or switch streams while it waits.
    Repo.awaitFreeConnection(6000)
    // Checked after the wait, because a replay now would override whatever the user picked
    // meanwhile.
    if (st.leaving || readCurrentUrl(currentUrl) != failedUrl) return
    // The resume point is read only now, so it reflects the engine state after the wait.
    playOn(
        engine, isLive, currentTitle, readCastTarget(castTarget), failedUrl,
        resumePoint(engine, isLive, currentUrl),
    )
}
