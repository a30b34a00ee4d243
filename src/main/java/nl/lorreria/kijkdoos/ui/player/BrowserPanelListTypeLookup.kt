/*
 * Returns the content type computed for the list item at index p1.
 */
package nl.lorreria.kijkdoos.ui.player

private class BrowserPanelListTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? =
        contentType(items[p1])
}
