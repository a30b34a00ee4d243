/*
 * Adds three lazy-list items to the home feed: a continue-watching row, a quality filter bar and a
 * row of recent channels. Each callback is remembered, so recomposition reuses the same lambda
 * while its keys stay unchanged.
 */
package nl.lorreria.kijkdoos.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.Tile
import nl.lorreria.kijkdoos.data.WatchEntry

/** Home-feed rails: continue watching, the quality filter and the recently watched channels. */
private fun LazyListScope.items(
    continueList: List<WatchEntry>, onPlay: (Any?, Any?) -> Unit,
    uhdOnly: MutableState<Boolean>,
    recent: List<Tile>, onPlayChannel: (List<Tile>, Tile) -> Unit,
) {
    item {
        Column {
            SectionHeader("Verder kijken")
            // Before onPlay is called, Repo turns the entry into an item and a resume position;
            // the lambda is rebuilt only when onPlay changes.
            ContinueRow(
                continueList,
                remember(onPlay) {
                    { e: WatchEntry -> onPlay(Repo.continueItemFor(e), Repo.continueResumeMsFor(e)) }
                },
            )
        }
    }
    item {
        // This remember has no keys, so the lambda keeps the uhdOnly state object passed on first
        // composition.
        QualityFilterBar(
            uhdOnly.value,
            remember {
                { it: Boolean ->
                    // Keep the local filter and the repository setting in step.
                    uhdOnly.value = it
                    Repo.setLiveUhdOnly(it)
                }
            },
        )
    }
    item {
        Column {
            SectionHeader("Recent bekeken")
            // Keyed on recent as well, so a click passes the current list together with the chosen
            // tile.
            ChannelCardRow(
                recent,
                "r",
                remember(onPlayChannel, recent) {
                    { ch: Tile -> onPlayChannel(recent, ch) }
                },
            )
        }
    }
}
