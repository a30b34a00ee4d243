package nl.lorreria.kijkdoos.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import nl.lorreria.kijkdoos.data.ContentType
import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.Tile

/** Item content for a poster row (for LazyListScope.items). */
internal fun PosterRowItem(
    items: List<Tile>,
    onOpen: (Tile) -> Unit,
    type: ContentType,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val t = items[index]
    val open: () -> Unit = remember(onOpen, t) { { onOpen(t) } }
    // Favorite state is read during composition.
    Poster(
        t, open,
        Modifier.width(posterWidth),
        Repo.isFavorite(type, t.id),
        remember(type, t) { { Repo.toggleFavorite(type, t) } }
    )
}
