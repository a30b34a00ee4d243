/*
 * Draws the top strip of the player overlay over a dark-to-clear gradient. The strip holds a back
 * button, an optional live pill, the title with now/next EPG pills, and a right-hand cluster of
 * cast, track, info and aspect controls. Almost every action writes to the shared MutableState
 * holders it was given, or calls the VlcEngine, or does both. Whenever the source or cast target
 * changes, it restarts playback through startCurrent, passing the same error, castAttempt,
 * castTarget, currentUrl, isLive and currentTitle holders, so the restarted stream reports back
 * into the same state that this bar reads.
 */
package nl.lorreria.kijkdoos.ui.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import nl.lorreria.kijkdoos.data.EpgEntry
import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.player.VlcEngine
import nl.lorreria.kijkdoos.ui.cleanTitle
import nl.lorreria.kijkdoos.ui.clockTime

// Top bar of the player overlay: back button, live pill, title, EPG lines, cast, track,
// info and aspect controls.
@Composable
    private fun AnimatedVisibilityScope.PlayerTopBar(
        onBack: () -> Unit,
        casting: Boolean,
        isLive: MutableState<Boolean>,
        st: PlayerState,
        castTarget: State<String?>,
        engine: VlcEngine,
        scope: CoroutineScope,
        behindLive: MutableState<Boolean>,
        error: MutableState<String?>,
        castAttempt: MutableIntState,
        currentUrl: MutableState<String?>,
        currentTitle: MutableState<String>,
        nowNext: State<Pair<EpgEntry?, EpgEntry?>>,
        castAvailable: State<Boolean>,
        castMenu: MutableState<Boolean>,
        playing: State<Boolean>,
        paused: State<Boolean>,
        castTargets: State<List<String>>,
        castBlocked: State<Boolean>,
        castSearching: State<Boolean>,
        chromecastAvailable: State<Boolean>,
        audioTracks: State<List<String>>,
        subtitleTracks: State<List<String>>,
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
                    // first clears behindLive and then restarts the current item with seekMs 0 and
                    // live true, so the pill state flips before the new stream starts.
                    LivePill(!behindLive.value) {
                        behindLive.value = false
                        startCurrent(
                            st = st, engine = engine, scope = scope,
                            errorMessage = error,
                            autoAbort = castAttempt, castTarget = castTarget,
                            currentUrl = currentUrl, isLive = isLive, currentTitle = currentTitle,
                            seekMs = 0L, live = true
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
                            active = casting
                        )
                        // The menu's open state lives only in castMenu. Every item that acts
                        // clears it before doing its work, and dismissing the menu also clears it.
                        DropdownMenu(
                            expanded = castMenu.value,
                            onDismissRequest = { castMenu.value = false }
                        ) {
                            // Two layouts are possible. While casting, the menu offers only a stop
                            // entry. Otherwise it offers local playback, an optional stop entry,
                            // and play and pause.
                            if (casting) {
                                // Position and duration are read before stopCasting, while the
                                // engine still reports the cast session. Local playback then
                                // restarts with seekMs 0, and live is true only if the duration is
                                // positive and pos / dur is at least 0.9. The dur > 0 check also
                                // keeps the division from running on a zero duration.
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            "Stop met casten",
                                            color = Color.White.copy(alpha = .85f)
                                        )
                                    },
                                    onClick = {
                                        castMenu.value = false
                                        val pos = engine.positionMs()
                                        val dur = engine.durationMs()
                                        engine.stopCasting()
                                        startCurrent(
                                            st, engine, scope, error,
                                            castAttempt, castTarget, currentUrl, isLive, currentTitle,
                                            seekMs = 0L,
                                            live = dur > 0 && pos / dur >= 0.9
                                        )
                                    },
                                    leadingIcon = {
                                        Icon(
                                            Icons.Filled.CastConnected,
                                            null,
                                            tint = MaterialTheme.colorScheme.primary
                                        )
                                    }
                                )
                            } else {
                                // This entry ends any cast session and restarts the current item
                                // locally. Because it passes no seekMs or live, startCurrent uses
                                // its own defaults.
                                DropdownMenuItem(
                                    text = { Text("Naar deze tv sturen", color = Color.White) },
                                    onClick = {
                                        castMenu.value = false
                                        engine.stopCasting()
                                        startCurrent(
                                            st = st, engine = engine, scope = scope,
                                            errorMessage = error,
                                            autoAbort = castAttempt,
                                            castTarget = castTarget,
                                            currentUrl = currentUrl, isLive = isLive,
                                            currentTitle = currentTitle
                                        )
                                    },
                                    leadingIcon = { Icon(Icons.Filled.Tv, null, tint = Color.White) }
                                )
                                // This stop entry appears only when a cast target is still set
                                // although casting is false. It repeats the same position check as
                                // the stop entry above, but uses a close icon.
                                if (castTarget.value != null) DropdownMenuItem(
                                    text = {
                                        Text(
                                            "Stop met casten",
                                            color = Color.White.copy(alpha = .85f)
                                        )
                                    },
                                    onClick = {
                                        castMenu.value = false
                                        val pos = engine.positionMs()
                                        val dur = engine.durationMs()
                                        engine.stopCasting()
                                        startCurrent(
                                            st, engine, scope, error,
                                            castAttempt, castTarget, currentUrl, isLive, currentTitle,
                                            seekMs = 0L,
                                            live = dur > 0 && pos / dur >= 0.9
                                        )
                                    },
                                    leadingIcon = { Icon(Icons.Filled.Close, null, tint = Color.White) }
                                )
                                // Play and pause are offered only when not casting. Each one is
                                // highlighted in the primary colour when the matching engine state
                                // (playing or paused) is true.
                                HorizontalDivider()
                                // Play calls engine.play directly and closes the menu, without
                                // going through startCurrent, so the current source and position
                                // are kept.
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            "Afspelen",
                                            color = if (playing.value) MaterialTheme.colorScheme.primary
                                            else Color.White
                                        )
                                    },
                                    onClick = {
                                        engine.play(); castMenu.value = false
                                    },
                                    leadingIcon = {
                                        Icon(
                                            Icons.Filled.PlayArrow,
                                            null,
                                            tint = if (playing.value) MaterialTheme.colorScheme.primary
                                            else Color.White
                                        )
                                    }
                                )
                                // Pause mirrors play: it calls engine.pause, closes the menu and
                                // leaves the source untouched.
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            "Pauze",
                                            color = if (paused.value) MaterialTheme.colorScheme.primary
                                            else Color.White
                                        )
                                    },
                                    onClick = {
                                        engine.pause(); castMenu.value = false
                                    },
                                    leadingIcon = {
                                        Icon(
                                            Icons.Filled.Pause,
                                            null,
                                            tint = if (paused.value) MaterialTheme.colorScheme.primary
                                            else Color.White
                                        )
                                    }
                                )
                            }
                            // The divider appears only when discovery has found at least one
                            // target, so an empty list leaves no stray line.
                            if (castTargets.value.isNotEmpty()) HorizontalDivider()
                            // Each discovered name becomes an entry. An entry is marked with a
                            // bullet and the primary colour only while casting to that exact name.
                            castTargets.value.forEach { name ->
                                val activeTarget = casting && castTarget.value == name
                                // Tapping a target selects it on the engine, ends any current cast
                                // and restarts the current item through startCurrent with its
                                // defaults. Picking the target that is already active therefore
                                // also restarts the stream.
                                DropdownMenuItem(
                                    text = {
                                        Text(
                                            if (activeTarget) "• $name" else name,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                            color = if (activeTarget) MaterialTheme.colorScheme.primary
                                            else Color.White
                                        )
                                    },
                                    onClick = {
                                        castMenu.value = false
                                        engine.selectCastTarget(name)
                                        engine.stopCasting()
                                        startCurrent(
                                            st, engine, scope, error,
                                            autoAbort = castAttempt,
                                            castTarget = castTarget,
                                            currentUrl = currentUrl, isLive = isLive,
                                            currentTitle = currentTitle
                                        )
                                    },
                                    leadingIcon = {
                                        Icon(
                                            Icons.Filled.Cast,
                                            null,
                                            tint = if (activeTarget) MaterialTheme.colorScheme.primary
                                            else Color.White
                                        )
                                    }
                                )
                            }
                            // This status entry always comes last. Its text is chosen in this
                            // order: blocked takes precedence over searching, searching over
                            // available, and the unsupported message appears only when none of
                            // these apply. The entry is disabled while a search runs or discovery
                            // is blocked, and otherwise a tap starts discovery again.
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        if (castBlocked.value) "Startlocatie-machtiging nodig voor vinden…" else if (castSearching.value) "Zoeken…" else
                                            if (chromecastAvailable.value) "Opnieuw zoeken" else
                                                "Chromecast-ondersteuning niet beschikbaar in deze versie",
                                        color = Color.White.copy(alpha = .85f)
                                    )
                                },
                                enabled = (!castSearching.value && !castBlocked.value),
                                onClick = { engine.startCastDiscovery() }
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
                        "Audio en ondertitels"
                    ) { showTracks.value = true }
                }
                // The info button toggles showInfo and shows itself as active while the info panel
                // flag is set.
                PlayerButton(
                    Icons.Filled.Info,
                    "Stream-info (I)",
                    { showInfo.value = !showInfo.value },
                    active = showInfo.value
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
