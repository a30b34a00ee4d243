/*
 * Tears down the player when its disposable effect leaves composition.
 */
package nl.lorreria.kijkdoos.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import nl.lorreria.kijkdoos.player.VlcEngine

/**
 * State and flags are captured at construction.
 */
internal class PlayerScreenDisposable(
    private val st: PlayerState,
    private val engine: VlcEngine,
    private val casting: Boolean,
    private val isLive: MutableState<Boolean>,
    private val playing: State<Boolean>,
    private val paused: State<Boolean>,
    private val currentUrl: MutableState<String>,
) : DisposableEffectResult {
    override fun dispose() {
        // Stop scheduling anything new — the engine is about to be released
        st.leaving = true
        // Cancelling both jobs stops pending work that would use the engine.
        st.transferJob?.cancel()
        st.pickJob?.cancel()
        // Must run before release, while the engine can still report its position.
        saveProgress(st, casting, engine, isLive, playing, paused, currentUrl)
        // Last step, after nothing else can reach the engine.
        engine.release()
    }
}
