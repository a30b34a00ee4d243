/*
 * Runs the given block, then sets gedaan to true; if the block throws, the flag stays false.
 */
package nl.lorreria.kijkdoos.update

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class UiTaak(private val block: () -> Unit, private val gedaan: Ref.BooleanRef) {
    @Suppress("UNUSED_PARAMETER")
    suspend operator fun invoke(scope: CoroutineScope) {
        block()
        gedaan.element = true
    }
}
