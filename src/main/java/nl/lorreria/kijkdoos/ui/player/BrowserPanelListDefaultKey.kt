/*
 * Key function for list items that always returns null, ignoring its argument.
 */
package nl.lorreria.kijkdoos.ui.player

private object BrowserPanelListDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? =
        null
}
