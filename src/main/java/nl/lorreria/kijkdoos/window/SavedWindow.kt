/*
 * Keeps the window's floating size and maximized flag as a "width,height,flag" string and rebuilds
 * it on load. toSave builds a value from Compose's current placement and returns null for
 * fullscreen; encode writes it, and decode reads it back. tracksFloating is true only for floating
 * placement with no fullscreen request.
 */
package nl.lorreria.kijkdoos.window

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPlacement

/**
 * The window's floating size and maximized state, encoded as a config string.
 */
data class SavedWindow(val width: Int, val height: Int, val maximized: Boolean) {

    /** Encodes the floating size to the config string `"width,height,maximized"`. */
    fun encode(): String = "$width,$height,${if (maximized) 1 else 0}"

    companion object {
        /** The smallest floating window we will remember or restore to. */
        const val MIN_WIDTH = 1100
        const val MIN_HEIGHT = 700

        /** Parses the `"width,height,maximized"` config string; null when absent or malformed. */
        fun decode(text: String?): SavedWindow? {
            // A null text returns null. Parts after the third are ignored, so "1200,800,0,x" still
            // decodes.
            val parts = text?.split(',') ?: return null
            val w = parts.getOrNull(0)?.toIntOrNull() ?: return null
            val h = parts.getOrNull(1)?.toIntOrNull() ?: return null
            // Decode rejects small sizes, while toSave raises them to the minimum. For example,
            // "900,800,1" decodes to null.
            if (w < MIN_WIDTH || h < MIN_HEIGHT) return null   // too small - treat as absent
            // Any flag other than "0" counts as maximized, including a missing one, so "1200,800"
            // decodes as maximized.
            return SavedWindow(w, h, maximized = parts.getOrNull(2) != "0")
        }

        /**
         * The geometry to persist for the current state, or null while the window is fullscreen.
         * The size is raised to the minimum where it falls below it.
         */
        fun toSave(
            floating: DpSize,
            placement: WindowPlacement,
            fullscreen: Boolean
        ): SavedWindow? = when {
            // Either the requested fullscreen flag or the reported Fullscreen placement alone
            // suppresses saving.
            fullscreen || placement == WindowPlacement.Fullscreen -> null
            else -> SavedWindow(
                width = floating.width.value.toInt().coerceAtLeast(MIN_WIDTH),
                height = floating.height.value.toInt().coerceAtLeast(MIN_HEIGHT),
                maximized = placement == WindowPlacement.Maximized
            )
        }

        /**
         * Whether the live size should shadow the floating geometry. True only while Compose reports
         * floating AND fullscreen was not requested.
         */
        fun tracksFloating(placement: WindowPlacement, fullscreen: Boolean): Boolean =
            placement == WindowPlacement.Floating && !fullscreen
    }
}
