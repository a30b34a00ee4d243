/*
 * Updates an activity timestamp on pointer moves and presses without interfering with gesture
 * handling.
 */
package nl.lorreria.kijkdoos.ui.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

/**
 * Pokes the activity stamp on every pointer move or press.
 *
 * Watches the Initial pass, but never consumes the event.
 */
internal suspend fun AwaitPointerEventScope.watchActivity(activityStamp: MutableLongState) {
    // Loops until the pointer-input coroutine is cancelled.
    while (true) {
        // The Initial pass sees events before children, so touches handled below still count.
        val ev = awaitPointerEvent(PointerEventPass.Initial)
        // Releases and other event types are ignored.
        if (ev.type == PointerEventType.Move || ev.type == PointerEventType.Press) poke(activityStamp)
    }
}
