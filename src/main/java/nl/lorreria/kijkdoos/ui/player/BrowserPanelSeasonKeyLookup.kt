/*
 * Returns the key computed for the season item at an index.
 */
package nl.lorreria.kijkdoos.ui.player

private class BrowserPanelSeasonKeyLookup<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
