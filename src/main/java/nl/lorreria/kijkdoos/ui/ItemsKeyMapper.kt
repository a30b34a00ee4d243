/*
 * Maps an index to the key computed for the item at that index.
 */
package nl.lorreria.kijkdoos.ui

class ItemsKeyMapper(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
