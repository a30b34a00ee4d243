/*
 * Maps the Escape key to back navigation as a key-event callback and leaves other keys unhandled.
 */
package nl.lorreria.kijkdoos

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import nl.lorreria.kijkdoos.ui.Navigator
import nl.lorreria.kijkdoos.ui.Screen

/**
 * Esc = één stap terug, behalve op het Player-, Home- en Login-scherm. Geeft `true` terug als de
 * toets is afgehandeld.
 */
internal class EscapeKeyHandler(private val nav: Navigator) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // The screen is read per event, so the rule follows the current navigation.
        val on = nav.current
        // Only key-down counts, so one press goes back one step instead of also acting on key-up.
        // On the excluded screens Escape falls through.
        if (e.type == KeyEventType.KeyDown && e.key == Key.Escape &&
            on !is Screen.Player && on !is Screen.Home && on !is Screen.Login
        ) {
            nav.back()
            return true
        }
        return false
    }
}
