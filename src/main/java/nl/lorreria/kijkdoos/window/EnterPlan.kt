package nl.lorreria.kijkdoos.window

/**
 * What to do to a window to put it in borderless fullscreen.
 *
 * [unzoomTo] is the restored rect to give a maximized window before it's moved, or null when
 * the window isn't maximized. [cover] is where the window ends up: the whole bounds of the
 * monitor it was on.
 */
internal data class EnterPlan(
    val style: Int,
    val exStyle: Int,
    val unzoomTo: PxRect?,
    val cover: PxRect,
)
