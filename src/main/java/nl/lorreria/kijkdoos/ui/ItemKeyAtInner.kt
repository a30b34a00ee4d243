/*
 * Turns a per-item key function into an index lookup; an index outside items throws.
 */
package nl.lorreria.kijkdoos.ui

// Key van het item op de gegeven index.
internal class ItemKeyAtInner(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
