/*
 * Turns an index into a key by applying key to items[index].
 */
package nl.lorreria.kijkdoos.ui.player

class PanelItemKey<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
