/*
 * Renders one favorite as a Poster in a lazy list. invoke looks up the Favorite at the given index
 * and converts it to a tile. It passes open and toggle actions built from onOpenTile, the shared
 * type and that favorite.
 */
package nl.lorreria.kijkdoos.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import nl.lorreria.kijkdoos.data.ContentType
import nl.lorreria.kijkdoos.data.Favorite
import nl.lorreria.kijkdoos.data.Tile

class FavoritesItemContent(
    private val items: List<Favorite>,
    private val onOpenTile: (ContentType, Tile) -> Unit,
    private val type: ContentType,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
            // The index must lie within items, or this lookup throws.
            val f = items[index]
            Poster(
                f.toTile(),
                OpenFavorite(onOpenTile, type, f),
                Modifier.width(posterWidth),
                true,
                ToggleFavorite(type, f),
            )
        }
}
