/*
 * Returns the content type computed for the list item at an index.
 */
package nl.lorreria.kijkdoos.ui.player

private class BrowserPanelListTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
