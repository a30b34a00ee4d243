/*
 * Returns the key computed for the list item at an index.
 */
package nl.lorreria.kijkdoos.ui.player

private class BrowserPanelListKeyLookup<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
