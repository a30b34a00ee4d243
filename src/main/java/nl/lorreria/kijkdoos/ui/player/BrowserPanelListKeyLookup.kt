/*
 * Returns the key computed for the list item at index p1.
 */
package nl.lorreria.kijkdoos.ui.player

private class BrowserPanelListKeyLookup<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? =
        key(items[p1])
}
