/*
 * Helpers for a Compose home feed that order categories and turn tiles and watch entries into
 * lazy-list cards with stable keys. Taps go back to the caller through the passed-in callbacks.
 * Resuming an entry records it in Repo before playback starts.
 */
package nl.lorreria.kijkdoos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale
import nl.lorreria.kijkdoos.data.Category
import nl.lorreria.kijkdoos.data.ContentType
import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.Tile
import nl.lorreria.kijkdoos.data.WatchEntry
import nl.lorreria.kijkdoos.data.categoryRank
import nl.lorreria.kijkdoos.data.videoQuality

// Test categories sink to the end, kids categories sink unless kids were asked for,
// and shorter names come first.
private fun featuredOrder(keyword: String): Comparator<Category> = compareBy(
    { if (it.name.uppercase(Locale.ROOT).contains("TEST")) 1 else 0 },
    { if (keyword != "KIDS" && it.name.uppercase(Locale.ROOT).contains("KIDS")) 1 else 0 },
    { it.name.trim().length },
)

/**
 * Only the first character is uppercased and the rest is left as is, so "films" becomes "Films";
 * an empty string comes back empty.
 */
private fun capitalizedWord(w: String): CharSequence = w.replaceFirstChar { it.uppercase() }

private fun LazyListScope.posterItems(
    unique: List<Tile>,
    onOpen: (Tile) -> Unit,
    type: ContentType,
) {
    // Lazy-list keys must be unique across the whole list, so tiles need to be deduplicated by id
    // before they reach this call.
    items(unique, key = { it.id }) { tile ->
        PosterCard(type, tile) { onOpen(tile) }
    }
}

private fun LazyListScope.continueItems(
    entries: List<WatchEntry>,
    onResume: (WatchEntry) -> Unit,
) {
    items(entries, key = { it.key }) { entry ->
        ContinueCard(entry) { onResume(entry) }
    }
}

private fun LazyListScope.channelItems(
    unique: List<Tile>,
    keyPrefix: String,
    onClick: (Tile) -> Unit,
) {
    // The prefix keeps keys distinct when the same channel id appears in more than one row of the
    // same list.
    items(unique, key = { "$keyPrefix-${it.id}" }) { ch ->
        ChannelCard(ch) { onClick(ch) }
    }
}

@Composable
private fun RowScope.PlayLabel(type: ContentType) {
    Icon(Icons.Default.PlayArrow, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    // Movies get "Afspelen"; every other content type gets "Bekijken".
    Text(if (type == ContentType.MOVIES) "Afspelen" else "Bekijken")
}

// Ranked categories first; with the UHD filter on, the best quality leads; then by name.
private fun categoryOrder(uhdFilter: Boolean): Comparator<Category> = compareBy(
    { categoryRank(it.name) },
    { if (uhdFilter) -(videoQuality(it.name)?.ordinal ?: 0) else 0 },
    { it.name.lowercase(Locale.ROOT) },
)

/**
 * The newest list must not be empty, because first() throws on an empty list.
 */
@Composable
private fun LazyItemScope.NewestHero(
    type: ContentType,
    onPlay: (String, String) -> Unit,
    onOpenTile: (Tile) -> Unit,
    newest: State<List<Tile>>,
) {
    Hero(
        type,
        newest.value.first(),
        onPlay,
        remember(onOpenTile, newest) { { onOpenTile(newest.value.first()) } }
    )
}

private fun resumeEntry(onPlay: (String, String) -> Unit, e: WatchEntry) {
    // Now-playing is set before onPlay runs, so the player already sees this entry when it starts.
    Repo.setNowPlaying(e)
    onPlay(e.url, e.title)
}
