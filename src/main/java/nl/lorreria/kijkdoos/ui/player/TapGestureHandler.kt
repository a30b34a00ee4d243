/*
 * Installs a tap detector whose handler does nothing, so taps on this layer are consumed; handle
 * suspends while detection runs.
 */
package nl.lorreria.kijkdoos.ui.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Consumes taps without acting on them.
 */
private object TapGestureHandler {
    suspend fun handle(scope: PointerInputScope) {
        scope.detectTapGestures(onTap = { })
    }
}
