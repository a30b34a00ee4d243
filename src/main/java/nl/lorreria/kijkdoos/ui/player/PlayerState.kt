/*
 * Mutable fields shared by the player helpers; writes never trigger recomposition.
 */
package nl.lorreria.kijkdoos.ui.player

import kotlinx.coroutines.Job

/** Plain mutable holders for player-local state, not Compose state. */
internal class PlayerState {
    var transferJob: Job? = null
    var pickJob: Job? = null
    /**
     * Set on dispose; the retry checks it.
     */
    var leaving = false
    var growUrl: String? = null
    var growPos = -1L
    var growStalls = 0
}
