/*
 * Supplies the bodies and keys for items of a lazy category list: a row of UHD titles, a section
 * header with a search field, an error message with a retry button, and a synthetic 4K category
 * entry. The caller puts each body inside a lazy list item. The "row-" and "cat-" key prefixes
 * keep a category row and a category entry that share an id from getting the same key.
 */
package nl.lorreria.kijkdoos.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import nl.lorreria.kijkdoos.data.Category
import nl.lorreria.kijkdoos.data.ContentType
import nl.lorreria.kijkdoos.data.VideoQuality

// This part of HomeFeed.kt holds the contents and keys for the items of the
// category list: the UHD titles row, the search field, the error state with retry,
// and the UHD category row. The members below are declared in other parts of the file.
//
// private fun SectionHeader(title: String, onMore: (() -> Unit)?)
// fun CategoryRow(c: Category, badge: VideoQuality, onClick: () -> Unit)
// private fun UhdTitlesRow(type: ContentType, onOpenCategory: (Category) -> Unit, onOpen: (Tile) -> Unit, cache: HomeUiState)
// fun uhdTitle(type: ContentType): String

private const val UHD_ID = "uhd"

@Composable
private fun LazyItemScope.UhdTitlesItem(
    type: ContentType,
    onOpenCategory: (Category) -> Unit,
    onOpenTile: (Tile) -> Unit,
    cache: HomeUiState,
) {
    // Passes every argument on unchanged.
    UhdTitlesRow(type, onOpenCategory, onOpenTile, cache)
}

/** Key of a category row in the list. */
private fun rowKey(it: Category): Any = "row-" + it.id

/** Section header with the search field for the category list. */
@Composable
private fun LazyItemScope.CategorySearchItem(
    uhdFilter: Boolean,
    type: ContentType,
    query: String,
    onQueryChange: (String) -> Unit,
) {
    Column {
        // The UHD filter takes precedence over the content type, so uhdFilter true with LIVE still
        // shows the 4K header.
        SectionHeader(
            if (uhdFilter) "Zendercategorie\u00ebn in 4K en hoger"
            else if (type == ContentType.LIVE) "Alle zendercategorie\u00ebn" else "Alle categorie\u00ebn"
        )
        // The search field never grows wider than 640dp, even when the list is wider.
        SearchField(query, onQueryChange, "Zoek categorie", Modifier.widthIn(max = 640.dp))
    }
}

/** Error message of the category load with a retry button. */
@Composable
private fun LazyItemScope.CategoriesErrorItem(s: Load, categoriesLoad: LoadHolder) {
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The cast throws if s is not Load.Err, so the caller must add this item only when the
        // load has failed.
        Text((s as Load.Err).message, color = MaterialTheme.colorScheme.error)
        // The button's onClick is the holder's retry function itself, so categoriesLoad.retry must
        // be a function with no arguments.
        Button(
            categoriesLoad.retry,
            Modifier.padding(top = 12.dp).pointerHoverIcon(PointerIcon.Hand)
        ) {
            Text("Opnieuw")
        }
    }
}

/** Entry that opens all titles in 4K and higher. */
@Composable
private fun LazyItemScope.UhdCategoryItem(type: ContentType, onOpenCategory: (Category) -> Unit) {
    // The entry always uses the fixed id UHD_ID, so categoryKey gives it the key "cat-uhd".
    val entry = Category(UHD_ID, uhdTitle(type))
    // The click lambda is rebuilt only when onOpenCategory or entry changes, compared with equals,
    // so CategoryRow receives the same handler on each recomposition.
    CategoryRow(entry, VideoQuality.UHD_4K, remember(onOpenCategory, entry) { { onOpenCategory(entry) } })
}

/** Key of a category entry in the list. */
private fun categoryKey(it: Category): Any = "cat-" + it.id
