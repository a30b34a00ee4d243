/*
 * Renders one language filter chip per string in a lazy list. A chip is marked selected when its
 * string equals the shared language state's value, and clicks go to a languageClick.
 */
package nl.lorreria.kijkdoos.ui.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class LanguageChip(
    private val items: List<String>,
    private val languageState: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        receiver: LazyItemScope,
        index: Int,
    ) {
        val lang = items[index]
        val selected = languageState.value == lang
        // Remembered per language so recomposition reuses the handler. languageState is not part
        // of the keys.
        val onClick = remember(lang) {
            languageClick(lang, languageState)
        }
        FilterChip(
            selected = selected,
            onClick = onClick,
            label = { LanguageChipLabel(lang) },
        )
    }
}
