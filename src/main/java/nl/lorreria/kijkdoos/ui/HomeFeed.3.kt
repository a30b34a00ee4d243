/*
 * Builds two horizontal rows for the home feed, one of poster tiles that open a tile and one of
 * continue-watching cards that resume an entry, both laid out through ArrowRow with shared
 * RowPadding and 16 dp spacing.
 */
package nl.lorreria.kijkdoos.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import nl.lorreria.kijkdoos.data.ContentType
import nl.lorreria.kijkdoos.data.Tile
import nl.lorreria.kijkdoos.data.WatchEntry

@Composable
private fun PosterRow(
    type: ContentType,
    items: List<Tile>,
    onOpen: (Tile) -> Unit,
) {
    // Drop tiles with a repeated id; the row keys its items by Tile.id.
    val unique = remember(items) { items.distinctBy { it.id } }
    ArrowRow(
        contentPadding = RowPadding,
        tileSpacing = 16.dp,
    ) {
        items(unique, key = { it.id }) { tile ->
            Poster(tile, type, onClick = { onOpen(tile) })
        }
    }
}

@Composable
private fun ContinueRow(entries: List<WatchEntry>, onResume: (WatchEntry) -> Unit) {
    ArrowRow(
        contentPadding = RowPadding,
        tileSpacing = 16.dp,
    ) {
        // Each card is keyed by its entry's tile id, so the card follows that tile when the list
        // reorders.
        items(entries, key = { it.tile.id }) { e ->
            ContinueCard(e, onClick = { onResume(e) })
        }
    }
}
