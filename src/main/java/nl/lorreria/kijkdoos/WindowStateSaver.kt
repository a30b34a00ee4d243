/*
 * Serves as the final collector of the placement flow, turning each debounced pair into a save of
 * the whole window.
 */
package nl.lorreria.kijkdoos

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.flow.FlowCollector
import nl.lorreria.kijkdoos.window.FullscreenController

/**
 * Slaat het venster op voor elk maat/plaatsing-paar dat de debounce in [watchWindowPlacement] doorlaat.
 */
internal class WindowStateSaver(
    private val windowState: WindowState,
    private val fullscreenControl: FullscreenController,
    private val floating: MutableState<DpSize>,
) : FlowCollector<Pair<DpSize, WindowPlacement>> {
    /**
     * The pair itself is ignored, and only the three held objects are passed on. The save
     * therefore sees their state at emit time, which may be newer than the pair.
     */
    override suspend fun emit(value: Pair<DpSize, WindowPlacement>) {
        saveWindow(windowState, fullscreenControl, floating)
    }
}
