/*
 * A content-type function that ignores its argument and always returns null.
 */
package nl.lorreria.kijkdoos.ui

object ItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
