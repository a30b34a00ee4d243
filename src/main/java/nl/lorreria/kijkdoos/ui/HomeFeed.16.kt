/*
 * Emits three lazy-list items for a home feed of one content type: a row of channel cards for one
 * video quality tier, a favorites poster row and a newest-additions poster row. Each item is a
 * Column with a SectionHeader above its row, and taps go to the caller's callbacks.
 */
package nl.lorreria.kijkdoos.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import nl.lorreria.kijkdoos.data.Category
import nl.lorreria.kijkdoos.data.ContentType
import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.Tile
import nl.lorreria.kijkdoos.data.VideoQuality

// Lazy-list items for the quality channel section, the favorites section and the
// newest-additions section of the home feed.
// Declared elsewhere in this file:
//   private fun SectionHeader(title: String, onMore: (() -> Unit)? = null)
//   private fun PosterRow(type: ContentType, items: List<Tile>, onOpen: (Tile) -> Unit)
//   private fun ChannelCardRow(channels: List<Tile>, keyPrefix: String, onClick: (Tile) -> Unit)
private fun LazyListScope.qualityChannelsItem(
    type: ContentType,
    quality: VideoQuality,
    uhd: List<Tile>,
    favorites: List<Tile>,
    newest: State<List<Tile>>,
    onPlayChannel: (List<Tile>, Tile) -> Unit,
    onOpenCategory: (Category) -> Unit,
    onOpenTile: (Tile) -> Unit,
) {
    item {
        Column {
            // Channels for this quality tier.
            val list = uhd
            val title = "Nederlandse ${quality.label}-zenders"
            // The remembered callback keeps its identity until onOpenCategory, quality or title
            // changes; on tap it opens a Category built from Repo.uhdCategory(quality) and named
            // with the header title.
            SectionHeader(
                title,
                onMore =
                    remember(onOpenCategory, quality, title) {
                        { onOpenCategory(Category(Repo.uhdCategory(quality), title)) }
                    },
            )
            // The key prefix joins "u" with the enum name of quality. Clicks pass the whole
            // channel list plus the tapped tile.
            ChannelCardRow(
                list,
                keyPrefix = "u${quality.name}",
                onClick =
                    remember(onPlayChannel, list) {
                        { ch -> onPlayChannel(list, ch) }
                    },
            )
        }
    }
    item {
        Column {
            SectionHeader("Mijn favorieten")
            PosterRow(type, favorites, onOpenTile)
        }
    }
    item {
        Column {
            SectionHeader("Nieuw toegevoegd")
            // Reading newest.value inside this item's content ties the item to that State, so new
            // additions recompose this row.
            PosterRow(type, newest.value, onOpenTile)
        }
    }
}
