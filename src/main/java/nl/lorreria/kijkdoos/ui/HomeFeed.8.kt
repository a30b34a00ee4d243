/*
 * Renders one category row of the home feed. Cached tiles appear at once, while a fresh fetch
 * still runs. The row shows a spinner until the first result, hides itself if the result is empty,
 * and otherwise hands at most 30 tiles to PosterRow.
 */
package nl.lorreria.kijkdoos.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nl.lorreria.kijkdoos.data.Category
import nl.lorreria.kijkdoos.data.ContentType
import nl.lorreria.kijkdoos.data.Tile
import nl.lorreria.kijkdoos.ui.theme.Lux

// Category row: loads a category's tiles, shows a header and either a spinner or a poster row.
@Composable
private fun CategoryFeedRow(
    type: ContentType,
    c: Category,
    onOpenCategory: (Category) -> Unit,
    onOpen: (Tile) -> Unit,
    cache: HomeUiState? = null,
) {
    // The key is the type's name and the category id joined by a slash, the same key used when
    // writing back after a load.
    val cached = cache?.tiles?.get(type.name + "/" + c.id)
    // On a cache hit the initial value is non-null, so no spinner shows. The producer restarts
    // only when c.id changes.
    val items by produceState<List<Tile>?>(initialValue = cached, c.id) {
        val loaded = safely { fetchTiles(type, c) } ?: emptyList()
        // Only non-empty lists are stored, so an empty or null result never overwrites earlier
        // cached tiles.
        if (loaded.isNotEmpty()) cache?.tiles?.put(type.name + "/" + c.id, loaded)
        value = loaded
    }
    // Null means still loading. Only a finished empty list hides the row, header included.
    if (items != null && items.orEmpty().isEmpty()) return   // empty category -> render nothing
    Column {
        SectionHeader(rowTitle(c.name)) { onOpenCategory(c) }
        val list = items
        if (list == null) {
            Box(
                Modifier.fillMaxWidth().height(250.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = Lux.gold,
                    strokeWidth = 2.dp,
                )
            }
        } else {
            // At most the first 30 tiles are passed on.
            PosterRow(type, list.take(30), onOpen)
        }
    }
}
