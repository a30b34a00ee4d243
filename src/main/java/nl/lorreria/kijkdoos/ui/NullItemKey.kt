/*
 * Ignores its argument. As an object, every caller shares one instance.
 */
package nl.lorreria.kijkdoos.ui

// Standaard-contentType voor items(): altijd null.
internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
