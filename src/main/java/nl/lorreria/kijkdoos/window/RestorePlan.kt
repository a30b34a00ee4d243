package nl.lorreria.kijkdoos.window

/**
 * What to apply to a window for coming out of fullscreen.
 *
 * [showCmd] is a raw SW_* constant, [flags] are raw WPF_* bits.
 */
internal data class RestorePlan(
    val style: Int,
    val exStyle: Int,
    val unzoomFirst: Boolean,
    val showCmd: Int,
    val flags: Int,
)
