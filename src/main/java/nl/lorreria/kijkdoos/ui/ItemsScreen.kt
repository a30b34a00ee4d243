/*
 * Category list: the tile groups of one category (Repo.tileGroups, also the "uhd" and
 * "uhd:<quality>" ids), as rows of posters for films and series or as channel rows for live TV.
 * ChannelRow is the list row of one live channel with favourite and guide buttons.
 */
package nl.lorreria.kijkdoos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import nl.lorreria.kijkdoos.data.ContentType
import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.Tile
import nl.lorreria.kijkdoos.ui.theme.Lux

/**
 * Loads the tile groups for the type and category pair and lays them out inside
 * BoxWithConstraints, so the number of posters per row follows the width on hand. Live groups draw
 * one row per tile; other types draw rows of posters that open a film or a series through
 * OpenTileAction.
 */
@Composable
fun ItemsScreen(
    type: ContentType,
    categoryId: String,
    title: String,
    onBack: () -> Unit,
    onMovie: (String) -> Unit,
    onShow: (String) -> Unit,
    onPlayChannel: (Tile) -> Unit,
    onGuide: (Tile) -> Unit,
) {
    val st = rememberLoad(type to categoryId) { Repo.tileGroups(type, categoryId) }
    Column(Modifier.fillMaxSize().background(Lux.black)) {
        BackBar(title, onBack)
        LoadView(st) { groups ->
            BoxWithConstraints {
                // As many fixed-width posters per row as fit between the 28 dp side paddings.
                val perRow = ((maxWidth - 56.dp) / (posterWidth + 16.dp)).toInt().coerceAtLeast(1)
                // Every channel of every group, flattened, so each channel row receives the whole
                // category as well as its own group.
                val channels = groups.flatMap { it.tiles }
                LazyColumn(Modifier.fillMaxSize()) {
                    // Also true when there are no groups at all, since all is true on an empty
                    // list.
                    if (groups.all { it.tiles.isEmpty() }) item { Text("Niets gevonden in deze categorie.", color = Lux.textMuted, modifier = Modifier.padding(28.dp)) }
                    for (g in groups) {
                        // A group without a title runs on without a header.
                        g.title?.let { item { SectionHeader(it) } }
                        if (type == ContentType.LIVE) {
                            val row = ChannelItemContent(g.tiles, channels, onPlayChannel, onGuide)
                            items(g.tiles.size) { with(row) { invoke(it) } }
                        } else {
                            // The click builds an OpenTileAction for the tapped tile and invokes
                            // it at once.
                            val poster = PosterRowItem(g.tiles, { OpenTileAction(type, onMovie, it, onShow)() }, type)
                            // These are chunks of indices, not tiles: 7 tiles with perRow 3 give
                            // [0,1,2], [3,4,5] and [6], so the last row is shorter.
                            val rows = g.tiles.indices.chunked(perRow)
                            items(rows.size) { r ->
                                Row(Modifier.padding(horizontal = 28.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                                    // The outer items scope is passed on explicitly, because the
                                    // scope inside the Row is a RowScope.
                                    rows[r].forEach { poster(this@items, it) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** One live channel: logo, name and quality badge; the row plays it, the buttons toggle the favourite and open the guide. */
@Composable
fun ChannelRow(t: Tile, onWatch: () -> Unit, isFavorite: Boolean, onToggleFavorite: () -> Unit, onGuide: () -> Unit) {
    // The whole row starts the channel; the two icon buttons take their own clicks.
    Row(
        Modifier.fillMaxWidth().hoverRow(onWatch).padding(horizontal = 28.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(96.dp).height(54.dp).clip(RoundedCornerShape(8.dp)).background(Lux.card)) {
            // A blank image string becomes a null model, so it is treated like a missing image.
            AsyncImage(model = t.image?.takeIf { it.isNotBlank() }, contentDescription = null,
                modifier = Modifier.fillMaxSize().padding(6.dp), contentScale = ContentScale.Fit)
        }
        // The shown name and the quality badge are both derived from the same raw tile name.
        Text(channelName(t.name), color = Lux.text, style = MaterialTheme.typography.bodyLarge)
        ChannelQualityBadge(t.name)
        // Pushes the favourite and guide buttons to the right edge.
        Spacer(Modifier.weight(1f))
        IconButton(onClick = onToggleFavorite) {
            Icon(if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                if (isFavorite) "Uit favorieten" else "Aan favorieten toevoegen", tint = if (isFavorite) Lux.heart else Lux.textMuted)
        }
        IconButton(onClick = onGuide) { Icon(Icons.Default.DateRange, "Tv-gids", tint = Lux.gold, modifier = Modifier.size(22.dp)) }
    }
    // The divider is part of each row, so callers add none between rows.
    HorizontalDivider(Modifier.padding(horizontal = 28.dp), color = Lux.line)
}
