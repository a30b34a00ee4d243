/*
 * Renders a home-feed row of 4K titles for one content type. Tiles load asynchronously, and a
 * shared cache lets a revisit show them at once. The row has a header that opens the UHD category,
 * then a spinner until the first load ends, then a poster row; an empty result removes the row.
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

private const val FILTER_UHD = "uhd"

/**
 * SERIES gives "4K-series"; every other type gets "4K-films".
 */
fun uhdTitle(type: ContentType) = if (type == ContentType.SERIES) "4K-series" else "4K-films"

/** UHD/4K titles of the given type shown as a row; the row is left out once the load comes back empty. */

@Composable
private fun UhdTitlesRow(
    type: ContentType,
    onOpenCategory: (Category) -> Unit,
    onOpen: (Tile) -> Unit,
    cache: HomeUiState? = null,
) {
    // Seeded from (and stored into) the feed cache.
    val cacheKey = type.name + "/uhd"
    val cached = cache?.tiles?.get(cacheKey)
    // State starts at the cached list, or null when nothing is cached, and the load restarts when
    // type changes; null alone means still loading.
    val items by produceState(cached, type) {
        // A null result becomes an empty list.
        val uhd = safely { fetchTiles(type) }.orEmpty()
        // Only non-empty results are stored, so an empty load keeps any earlier cached tiles.
        if (uhd.isNotEmpty()) cache?.tiles?.put(cacheKey, uhd)
        value = uhd
    }
    // An empty or failed fetch -> no row at all.
    val loaded = items
    if (loaded != null && loaded.isEmpty()) return

    // The header's "view all" opens the UHD category.
    val title = uhdTitle(type)
    Column {
        SectionHeader(title) { onOpenCategory(Category(FILTER_UHD, title)) }
        if (loaded == null) {
            // Spinner while the first load runs.
            Box(Modifier.fillMaxWidth().height(250.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Lux.gold, strokeWidth = 2.dp, modifier = Modifier.size(28.dp))
            }
        } else PosterRow(type, loaded, onOpen)
    }
}
