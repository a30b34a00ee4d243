/*
 * Turns window size and placement changes into a flow. It updates the floating size on every
 * change and saves only once the changes settle.
 */
package nl.lorreria.kijkdoos

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.onEach
import nl.lorreria.kijkdoos.window.FullscreenController

/**
 * Bewaak het venster (maat + plaatsing): werk de zwevend-maat direct bij en sla pas op nadat de
 * wijzigingen 500 ms zijn uitgebleven. De opslag: zie [WindowStateSaver].
 */
internal suspend fun watchWindowPlacement(
    windowState: WindowState,
    fullscreenControl: FullscreenController,
    floating: MutableState<DpSize>,
) {
    // Tracking runs before the debounce, so a resize burst at 0, 200 and 400 ms updates the
    // floating size three times but saves once, at 900 ms. This collect suspends until the calling
    // coroutine is cancelled.
    snapshotFlow { windowState.size to windowState.placement }
        .onEach { trackFloatingSize(it, fullscreenControl, floating) }
        .debounce(500)
        .collect(WindowStateSaver(windowState, fullscreenControl, floating))
}
