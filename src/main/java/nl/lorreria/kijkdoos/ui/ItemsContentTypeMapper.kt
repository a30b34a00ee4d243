/*
 * Maps an index to contentType(items[index]); an index outside items throws.
 */
package nl.lorreria.kijkdoos.ui

class ItemsContentTypeMapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
