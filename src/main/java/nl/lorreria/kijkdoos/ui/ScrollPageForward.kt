/*
 * Animates a lazy row forward by most of one viewport.
 */
package nl.lorreria.kijkdoos.ui

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState

/** Page a row most of one viewport forward. */
private suspend fun scrollPageForward(state: LazyListState) {
    // With a 1000 px viewport this animates 800 px forward, keeping some items visible.
    state.animateScrollBy(state.layoutInfo.viewportSize.width * 0.8f)
}
