/*
 * Renders one category as a full-width, clickable row of white body text in a lazy list. Clicks go
 * to a categoryClick that is remembered per category and built with the shared category and query
 * states.
 */
package nl.lorreria.kijkdoos.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import nl.lorreria.kijkdoos.data.Category

class CategoryItem(
    private val items: List<Category>,
    private val categoryState: MutableState<Category?>,
    private val queryState: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        receiver: LazyItemScope,
        index: Int,
    ) {
        val category = items[index]
        // Surrounding whitespace is trimmed for display only, while the click handler receives the
        // untrimmed category.
        val trimmedName = category.name.trim()
        // Rebuilt only when the category changes, so the same handler survives recomposition.
        val onClick = remember(category) {
            categoryClick(category, categoryState, queryState)
        }
        Text(
            text = trimmedName,
            // clickable is applied before padding, so the whole padded row responds to taps, not just
            // the text.
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
            color = Color.White,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
