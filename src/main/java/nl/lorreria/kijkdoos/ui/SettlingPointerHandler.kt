/*
 * Runs an endless pointer loop that reads Navigator.settling on every press, so input is gated by
 * the 350 ms window after each back-stack change.
 */
package nl.lorreria.kijkdoos.ui

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Consumes every pointer press that arrives while the navigator is settling. It listens on the
 * Initial pass, so the press is consumed before any child sees it. Once settled, presses pass
 * through untouched.
 */
internal class SettlingPointerHandler(private val nav: Navigator) {
  suspend operator fun invoke(pointerInput: PointerInputScope) {
    pointerInput.awaitPointerEventScope {
      while (true) {
        val ev = awaitPointerEvent(PointerEventPass.Initial)
        // Only presses are checked; moves and releases are never consumed here.
        if (ev.type == PointerEventType.Press && nav.settling) ev.changes.forEach { it.consume() }
      }
    }
  }
}
