/*
 * Copies the window size into the shared floating state only for pairs the placement rule accepts.
 * Rejected pairs leave the last accepted size untouched.
 */
package nl.lorreria.kijkdoos

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPlacement
import nl.lorreria.kijkdoos.window.FullscreenController
import nl.lorreria.kijkdoos.window.SavedWindow

/**
 * Werk de "zwevend"-maat bij vanuit een maat/plaatsing-paar (zie [watchWindowPlacement]), maar alleen
 * als [SavedWindow.tracksFloating] aangeeft dat deze plaatsing als zwevend venster telt.
 */
internal fun trackFloatingSize(
    sizeAndPlacement: Pair<DpSize, WindowPlacement>,
    fullscreenControl: FullscreenController,
    floating: MutableState<DpSize>,
) {
    val (size, placement) = sizeAndPlacement
    // The fullscreen flag is read from the controller at call time, not taken from the pair.
    if (SavedWindow.tracksFloating(placement, fullscreenControl.active)) {
        floating.value = size
    }
}
