/*
 * Gives a DisposableEffect its cleanup, detaching the controller when the effect leaves
 * composition or its keys change.
 */
package nl.lorreria.kijkdoos

import androidx.compose.runtime.DisposableEffectResult
import nl.lorreria.kijkdoos.window.FullscreenController

/**
 * Ontkoppelt de fullscreen-controller wanneer het bijbehorende effect wordt opgeruimd.
 */
internal class FullscreenDetacher(private val fullscreenControl: FullscreenController) : DisposableEffectResult {
    override fun dispose() = fullscreenControl.detach()
}
