/*
 * Forwards every message emitted by a flow to writeZapBanner.
 */
package nl.lorreria.kijkdoos.ui.player

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

/** Copies each emitted message into the zap banner. */
internal class ZapBannerCollector(
    private val zapBanner: MutableState<String?>,
) : FlowCollector<String> {
    /**
     * Each new value replaces the banner text.
     */
    override suspend fun emit(value: String) {
        writeZapBanner(zapBanner, value)
    }
}
