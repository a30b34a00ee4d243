/*
 * Renders a fixed-width clickable channel card. The channel's guide loads asynchronously and is
 * reduced to the title airing now, which appears as a muted line under the name.
 */
package nl.lorreria.kijkdoos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import nl.lorreria.kijkdoos.data.EpgEntry
import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.nowAndNext
import nl.lorreria.kijkdoos.data.Tile
import nl.lorreria.kijkdoos.ui.theme.Lux

// Draws one channel tile with its logo, channel name and the programme on air now.
@Composable
private fun ChannelCard(ch: Tile, onClick: () -> Unit) {
    // Loads the channel's guide only when it has an EPG id.
    val epg by produceState(emptyList<EpgEntry>(), ch.id) {
        // When epgId is null the state keeps its empty initial list, so no title line appears. The
        // load restarts whenever ch.id changes.
        if (ch.epgId != null) value = Repo.epg(ch.id)
    }
    // Keyed only on epg, so the clock is read once per loaded guide, and the title does not move
    // on by itself as programmes end.
    val nowTitle = remember(epg) {
        // The time is passed in whole seconds since the epoch, and the first item of the returned
        // pair is used.
        nowAndNext(epg, System.currentTimeMillis() / 1000).first?.title
    }
    // One source feeds both clickable and hoverCard, so interacting anywhere on the column drives
    // the card's effect. indication = null removes the default press highlight.
    val interaction = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(12.dp)
    Column(modifier = Modifier.width(210.dp).clickable(interactionSource = interaction, indication = null, onClick = onClick)) {
        // At the column's 210 dp width, the 16:9 ratio makes this box about 118 dp tall.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .hoverCard(interaction, shape)
                .clip(shape)
                .background(Lux.card),
            contentAlignment = Alignment.Center,
        ) {
            // The logo is fitted, not cropped; a blank image URL counts as no image.
            AsyncImage(model = ch.image?.takeIf { it.isNotBlank() }, contentDescription = ch.name,
                modifier = Modifier.fillMaxSize().padding(16.dp), contentScale = ContentScale.Fit)
            // Quality badge in the top-right corner.
            ChannelQualityBadge(ch.name, Modifier.align(Alignment.TopEnd).padding(8.dp))
        }
        // The label shows channelName of the name, while the badge gets the raw name.
        Text(channelName(ch.name), style = MaterialTheme.typography.bodySmall, color = Lux.text,
             maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp))
        // The card keeps a single text line when nothing is on air.
        if (nowTitle != null) {
            Text(nowTitle, style = MaterialTheme.typography.labelSmall, color = Lux.textMuted,
                 maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
