/*
 * Turns a per-item content-type function into an index lookup by first reading items at that
 * index.
 */
package nl.lorreria.kijkdoos.ui

// ContentType van het item op de gegeven index.
internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
