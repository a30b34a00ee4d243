/*
 * After 20 s, or at once in a self-test, calls Updater.zoekVanzelf, then repeats every six hours
 * while the scope is active.
 */
package nl.lorreria.kijkdoos.update

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class ZoekLus(private val zelftest: Boolean) {
    suspend operator fun invoke(scope: CoroutineScope) {
        delay(if (zelftest) 0L else Updater.EERSTE_KEER_MS)
        while (scope.isActive) {
            Updater.zoekVanzelf()
            if (zelftest) return
            delay(Updater.INTERVAL_MS)
        }
    }
}
