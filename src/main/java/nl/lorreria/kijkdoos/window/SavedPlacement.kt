package nl.lorreria.kijkdoos.window

/**
 * A snapshot of a window's saved placement.
 *
 * [style] and [exStyle] are the raw window style values. [normal] is the window's normal
 * (restored) rect.
 */
data class SavedPlacement(
    val style: Int,
    val exStyle: Int,
    val flags: Int,
    val showCmd: Int,
    val minPosition: Pair<Int, Int>,
    val maxPosition: Pair<Int, Int>,
    val normal: PxRect
) {
    /** Whether the window is maximized (show command SW_SHOWMAXIMIZED, or the style says zoomed). */
    val maximized: Boolean
        get() = showCmd == Win32Show.SW_SHOWMAXIMIZED || Win32Style.isZoomed(style)
}
