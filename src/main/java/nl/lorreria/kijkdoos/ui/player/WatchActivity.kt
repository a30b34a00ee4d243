/*
 * Updates an activity timestamp on pointer moves and presses without interfering with gesture
 * handling.
 */
package nl.lorreria.kijkdoos.ui.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

/**
 * Pokes the activity stamp on every pointer move to a new position or press.
 *
 * Watches the Initial pass, but never consumes the event.
 */
internal suspend fun AwaitPointerEventScope.watchActivity(activityStamp: MutableLongState) {
    // The last position seen: a Move at the same place (sent when the content under a resting
    // pointer goes away) is no activity.
    var last: Offset? = null
    // Loops until the pointer-input coroutine is cancelled.
    while (true) {
        // The Initial pass sees events before children, so touches handled below still count.
        val ev = awaitPointerEvent(PointerEventPass.Initial)
        val pos = ev.changes.firstOrNull()?.position
        val moved = ev.type == PointerEventType.Move && pos != last
        last = pos
        // Releases and other event types are ignored.
        if (moved || ev.type == PointerEventType.Press) poke(activityStamp)
    }
}
