/*
 * Maps any item to null, so no item gets a key.
 */
package nl.lorreria.kijkdoos.ui.player

object CategoryKeyNull : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
