/*
 * Coroutine body that starts the handover prepared in a Herstarten state; the scope is unused.
 */
package nl.lorreria.kijkdoos.update

import kotlinx.coroutines.CoroutineScope

internal class OverdragenTaak(private val h: Updater.Stand.Herstarten) {
    @Suppress("UNUSED_PARAMETER")
    suspend operator fun invoke(scope: CoroutineScope) {
        h.klaar.start()
    }
}
