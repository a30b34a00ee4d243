/*
 * Coroutine body that runs Updater.opruimen once, discarding any exception it throws.
 */
package nl.lorreria.kijkdoos.update

import kotlinx.coroutines.CoroutineScope

internal class OpruimTaak {
    @Suppress("UNUSED_PARAMETER")
    suspend operator fun invoke(scope: CoroutineScope) {
        runCatching { Updater.opruimen() }
    }
}
