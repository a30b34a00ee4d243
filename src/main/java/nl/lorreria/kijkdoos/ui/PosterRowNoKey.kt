/*
 * Returns null for any argument, so every poster shares one null content type.
 */
package nl.lorreria.kijkdoos.ui

/** Default content type for a poster (for LazyListScope.items): none. */
internal object PosterRowNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
