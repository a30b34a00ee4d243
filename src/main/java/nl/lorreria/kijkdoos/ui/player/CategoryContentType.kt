/*
 * Turns an index into a content type by applying contentType to items[index].
 */
package nl.lorreria.kijkdoos.ui.player

class CategoryContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
