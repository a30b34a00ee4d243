/*
 * Builds one row of channel tiles, filtering the list once per change and passing it, a key prefix
 * and the click handler into the ArrowRow content.
 */
package nl.lorreria.kijkdoos.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import nl.lorreria.kijkdoos.data.Tile

// Horizontal row of channel cards, de-duplicated by tile id.
@Composable
private fun ChannelCardRow(
    channels: List<Tile>,
    keyPrefix: String,
    onClick: (Tile) -> Unit,
) {
    // De-dup by tile id; recomputed only when the channel list changes.
    val unique = remember(channels) { channels.distinctBy { it.id } }
    ArrowRow(contentPadding = RowPadding, spacing = 16.dp) {
        // Passes the ArrowRow content scope as this, so channelCardRowItems can add the items to
        // it.
        channelCardRowItems(unique, keyPrefix, onClick, this)
    }
}
