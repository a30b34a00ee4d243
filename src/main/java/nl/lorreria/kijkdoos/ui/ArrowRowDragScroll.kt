/*
 * Turns a pointer's vertical scroll delta into scrolling of a lazy list.
 */
package nl.lorreria.kijkdoos.ui

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.input.pointer.PointerInputChange

/** Scroll an arrow-driven row by the pointer's vertical scroll delta. */
private suspend fun arrowRowDragScroll(state: LazyListState, change: PointerInputChange) {
    // Each delta unit scrolls 60 px, so a delta of -1.0 scrolls 60 px back.
    state.scrollBy(change.scrollDelta.y * 60f)
}
