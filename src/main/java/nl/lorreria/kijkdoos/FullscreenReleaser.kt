/*
 * With true it does nothing; with false it calls set(false) every time, even when fullscreen is
 * already off.
 */
package nl.lorreria.kijkdoos

import nl.lorreria.kijkdoos.window.FullscreenController

/**
 * Zet volledig scherm uit zodra het huidige scherm niet het Player-scherm is.
 */
internal fun releaseFullscreenIfNotPlayer(onPlayer: Boolean, fullscreenControl: FullscreenController) {
    if (!onPlayer) fullscreenControl.set(false)
}
