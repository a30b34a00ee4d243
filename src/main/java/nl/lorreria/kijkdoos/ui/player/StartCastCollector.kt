/*
 * Adapts a flow of cast targets to startCast, passing the player state captured at construction
 * together with each emitted target. The collector keeps no state of its own. Because flows call
 * emit one value at a time, the next target is not handled until the current startCast call
 * returns.
 */
package nl.lorreria.kijkdoos.ui.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

import nl.lorreria.kijkdoos.player.CastTarget
import nl.lorreria.kijkdoos.player.VlcEngine

/** Starts a cast on each target the flow emits. */
internal class StartCastCollector(
    private val st: PlayerState,
    private val engine: VlcEngine,
    private val scope: CoroutineScope,
    private val castMenu: MutableState<Boolean>,
    private val castTarget: State<CastTarget?>,
    private val error: MutableState<String?>,
    private val casting: Boolean,
    private val isLive: MutableState<Boolean>,
    private val playing: State<Boolean>,
    private val paused: State<Boolean>,
    private val currentUrl: MutableState<String>,
    private val castAttempt: MutableIntState,
    private val currentTitle: MutableState<String>,
) : FlowCollector<CastTarget?> {
    /**
     * The casting flag is a plain Boolean, fixed when this collector was created.
     */
    override suspend fun emit(value: CastTarget?) {
        startCast(
            st, engine, scope, castMenu, castTarget, error,
            casting, isLive, playing, paused, currentUrl, castAttempt, currentTitle, value,
        )
    }
}
