/*
 * Returns the content type computed for the season item at an index.
 */
package nl.lorreria.kijkdoos.ui.player

private class BrowserPanelSeasonTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
