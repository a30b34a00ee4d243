/*
 * Backs the --sluit-na option with a timed shutdown that saves the window first.
 */
package nl.lorreria.kijkdoos

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.delay
import nl.lorreria.kijkdoos.window.FullscreenController

/** `--sluit-na`: wacht het opgegeven aantal seconden, sla het venster op en sluit de app. */
internal suspend fun closeAfterDelay(
    closeAfter: Int,
    scope: ApplicationScope,
    windowState: WindowState,
    fullscreenControl: FullscreenController,
    floating: MutableState<DpSize>,
) {
    // Multiplying by a Long avoids Int overflow, e.g. 5 becomes 5000 ms, and zero or negative
    // values do not wait.
    delay(closeAfter * 1000L)
    println("[Kijkdoos] --sluit-na: venster sluiten")
    // Saving before exit keeps the final size and placement.
    saveWindow(windowState, fullscreenControl, floating)
    scope.exitApplication()
}
