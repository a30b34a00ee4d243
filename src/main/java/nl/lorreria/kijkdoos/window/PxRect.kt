/*
 * Immutable pixel rectangle stored as its edges, with width and height derived from them and
 * offset returning a shifted copy.
 */
package nl.lorreria.kijkdoos.window

/** Rectangle in whole pixels, given by its edges. */
data class PxRect(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
) {
    val width: Int get() = right - left
    val height: Int get() = bottom - top

    fun offset(dx: Int, dy: Int): PxRect = PxRect(left + dx, top + dy, right + dx, bottom + dy)

    /**
     * Prints the origin and the size, for example (0,-40) 1920x1080.
     */
    override fun toString() = "($left,$top) ${width}x$height"
}
