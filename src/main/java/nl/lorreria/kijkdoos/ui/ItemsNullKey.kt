/*
 * A key function that ignores its argument and always returns null.
 */
package nl.lorreria.kijkdoos.ui

object ItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
