/*
 * Builds the player's control column over the video and supplies the handlers behind its seek bar
 * and volume slider. The composable only reads shared Compose state and passes long lists of it on
 * to the zap, guide and progress helpers. It draws its buttons in a fixed order: zap up, menu,
 * guide, zap down and back. The zap and back buttons appear only when canZap is true, and the
 * guide only during live playback. The seek helpers work as a pair: drag updates store a pending
 * fraction, and commitSeek turns it into a position and then clears it.
 */
package nl.lorreria.kijkdoos.ui.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import nl.lorreria.kijkdoos.data.Tile
import nl.lorreria.kijkdoos.player.VlcEngine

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
    knownVideo: MutableState<Boolean>,
    knownAudio: MutableState<Boolean>,
    behindLive: MutableState<Boolean>,
    currentUrl: MutableState<String>,
    currentTitle: MutableState<String>,
    currentEpgId: MutableState<String?>,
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
                            ?: Tile(id = playingId.value, title = currentTitle.value, logoUrl = null, group = null)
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
    tvMuted: State<Boolean>,
    volume: MutableIntState,
    muted: MutableState<Boolean>,
    fraction: Float,
) {
    // The 0 to 1 fraction becomes a whole percentage by truncation, so 0.456 gives 45, and it is
    // applied with instant = false.
    setVol(dlnaCasting, engine, tvVolume, zapBanner, tvMuted, volume, muted, (fraction * 100).toInt(), instant = false)
}

private fun onVolumeSliderDefault(
    dlnaCasting: Boolean,
    engine: VlcEngine,
    tvVolume: State<Int?>,
    zapBanner: MutableState<String?>,
    tvMuted: State<Boolean>,
    volume: MutableIntState,
    muted: MutableState<Boolean>,
    fraction: Float,
) {
    // This uses the same conversion as onVolumeSlider but leaves out the instant argument, so
    // setVol's default for it applies.
    setVol(dlnaCasting, engine, tvVolume, zapBanner, tvMuted, volume, muted, (fraction * 100).toInt())
}
