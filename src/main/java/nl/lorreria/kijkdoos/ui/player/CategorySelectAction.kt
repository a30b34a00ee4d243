/*
 * A click handler that selects a category by writing shared Compose state.
 */
package nl.lorreria.kijkdoos.ui.player

import androidx.compose.runtime.MutableState
import nl.lorreria.kijkdoos.data.Category

/** Category click: set it as the active category and clear the search query. */
internal class CategorySelectAction(
    private val category: Category,
    private val categoryState: MutableState<Category?>,
    private val queryState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Both states are written on every click, and clearing the query drops any earlier search
        // text when the category changes.
        categoryState.value = category
        queryState.value = ""
    }
}
