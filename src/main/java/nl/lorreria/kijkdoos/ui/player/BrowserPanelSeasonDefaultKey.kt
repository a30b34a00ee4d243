/*
 * Key function that returns null for every season item, whatever its value.
 */
package nl.lorreria.kijkdoos.ui.player

private object BrowserPanelSeasonDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? =
        null
}
