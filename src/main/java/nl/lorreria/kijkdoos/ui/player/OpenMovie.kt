/*
 * Loads a movie's detail, records progress on the current stream, marks the movie as now playing,
 * then switches the player to the movie URL.
 */
package nl.lorreria.kijkdoos.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.Tile
import nl.lorreria.kijkdoos.data.WatchEntry
import nl.lorreria.kijkdoos.player.VlcEngine
import nl.lorreria.kijkdoos.ui.cleanTitle

/** Fetch movie detail, then leave the current stream for it. */
internal suspend fun openMovie(
    tile: Tile,
    zapBanner: MutableState<String?>,
    st: PlayerState,
    casting: Boolean,
    engine: VlcEngine,
    isLive: MutableState<Boolean>,
    playing: State<Boolean>,
    paused: State<Boolean>,
    currentUrl: MutableState<String>,
    scope: CoroutineScope,
    showMenu: MutableState<Boolean>,
    onSwitch: (String, String, Boolean, String) -> Unit,
) {
    // Only loading the detail is guarded; later failures propagate to the caller.
    val d = try {
        Repo.movieDetail(tile.id)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not swallowed by the general catch below.
        throw e
    } catch (e: Exception) {
        // Leaves the current stream untouched and only shows a banner.
        writeZapBanner(zapBanner, "Film laden mislukt"); return
    }
    // Built from the loaded detail, not the tile.
    val url = Repo.movieUrl(d.id, d.ext)
    // Runs before the switch so progress is taken from the stream still playing.
    saveProgress(st, casting, engine, isLive, playing, paused, currentUrl)
    Repo.nowPlaying = WatchEntry.forMovie(d, url)
    // The movie is passed with zap off and an empty EPG id.
    leaveFor(
        st, engine, scope, showMenu, currentUrl, zapBanner, casting, isLive, playing, paused, onSwitch,
        url, cleanTitle(d.name), zap = false, epgId = "",
    )
}
