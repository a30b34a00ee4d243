/*
 * Provides the player screen's overlays and pick handlers. The zap banner and stream-info panel
 * are BoxScope overlays that fade in and out with the MutableState they are given. The handlers
 * receive the screen's state holders and PlayerState and route each pick one of two ways: a
 * channel picked while live plays in place through playChannel, and anything else goes through
 * leaveFor, which hands a URL and title to onSwitch. Tile and episode picks first cancel
 * st.pickJob, so only the newest pick can finish. All shared state lives in the passed holders, so
 * every write here triggers a recomposition of the screen.
 */
package nl.lorreria.kijkdoos.ui.player

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.lorreria.kijkdoos.data.Episode
import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.ShowDetail
import nl.lorreria.kijkdoos.data.Tile
import nl.lorreria.kijkdoos.data.WatchEntry
import nl.lorreria.kijkdoos.player.VlcEngine
import nl.lorreria.kijkdoos.ui.cleanTitle
import nl.lorreria.kijkdoos.ui.episodeName
import nl.lorreria.kijkdoos.ui.theme.Lux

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
private fun zapListTileClicked(isLive: MutableState<Boolean>, channels: MutableState<List<Tile>>, st: PlayerState, engine: VlcEngine, scope: CoroutineScope, playingId: MutableState<String?>, autoRetry: MutableIntState, knownVideo: MutableState<Boolean>, knownAudio: MutableState<Boolean>, behindLive: MutableState<Boolean>, currentUrl: MutableState<String?>, currentTitle: MutableState<String?>, currentEpgId: MutableState<String?>, error: MutableState<String?>, zapBanner: MutableState<String?>, castAttempt: MutableIntState, castTarget: State<String?>, showMenu: MutableState<Boolean>, casting: Boolean, playing: State<Boolean>, paused: State<Boolean>, onSwitch: (String, String, Boolean, String) -> Unit, list: List<Tile>, tile: Tile) {
    // When already live, the picked list replaces channels and the tile plays in this same player.
    // The menu is closed only after playChannel has been called.
    if (isLive.value) {
        channels.value = list
        playChannel(st, engine, scope, isLive, playingId, autoRetry, knownVideo, knownAudio, behindLive, currentUrl, currentTitle, currentEpgId, error, zapBanner, castAttempt, castTarget, tile)
        showMenu.value = false
    } else {
        // Not live: leave the current film or episode for the picked channel, keeping this zap list.
        Repo.setZapList(list)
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
private fun pickTileFromList(st: PlayerState, scope: CoroutineScope, showMenu: MutableState<Boolean>, zapBanner: MutableState<String?>, casting: Boolean, engine: VlcEngine, isLive: MutableState<Boolean>, playing: State<Boolean>, paused: State<Boolean>, currentUrl: MutableState<String?>, onSwitch: (String, String, Boolean, String) -> Unit, tile: Tile) {
    // Cancelling the previous job first means that after rapid picks only the last one keeps
    // running.
    st.pickJob?.cancel()
    showMenu.value = false
    zapBanner.value = "Film laden…"
    // The job is stored in st.pickJob so that a later tile or episode pick can cancel it.
    st.pickJob = scope.launch {
        pickedTileJob(tile, zapBanner, st, casting, engine, isLive, playing, paused, currentUrl, scope, showMenu, onSwitch)
    }
}

private fun episodePicked(st: PlayerState, casting: Boolean, engine: VlcEngine, isLive: MutableState<Boolean>, playing: State<Boolean>, paused: State<Boolean>, currentUrl: MutableState<String?>, scope: CoroutineScope, showMenu: MutableState<Boolean>, zapBanner: MutableState<String?>, onSwitch: (String, String, Boolean, String) -> Unit, show: ShowDetail, ep: Episode) {
    // Cancel any in-flight tile pick — the episode supersedes it.
    st.pickJob?.cancel()
    // For example, season 1, episode 3 gives "S01E03 · " followed by the episode name. Numbers
    // above 99 print in full.
    val label = "S%02dE%02d · %s".format(ep.season, ep.number, episodeName(ep))
    val url = Repo.episodeUrl(ep.id, ep.ext)
    // This must run before setNowPlaying, while currentUrl and the engine position still belong to
    // the outgoing item.
    saveProgress(st, casting, engine, isLive, playing, paused, currentUrl) // bookmark the outgoing film/episode
    // Record the picked episode as now playing.
    Repo.setNowPlaying(WatchEntry.forEpisode(show, ep, url, label))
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
private fun retryCurrent(autoRetry: MutableIntState, engine: VlcEngine, isLive: MutableState<Boolean>, currentUrl: MutableState<String?>, st: PlayerState, scope: CoroutineScope, error: MutableState<String?>, castAttempt: MutableIntState, castTarget: State<String?>, currentTitle: MutableState<String?>) { autoRetry.intValue = 0; startCurrent(st, engine, scope, error, castAttempt, castTarget, currentUrl, isLive, currentTitle, resume = resumePoint(engine, isLive, currentUrl), useResume = true) }

/** A cast picker entry: the title (gold when selected, muted when unavailable) and a detail line. */
@Composable
private fun CastMenuItem(wide: Boolean, selected: Boolean, enabled: Boolean, title: String, detail: String) {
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
