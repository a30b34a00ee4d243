/*
 * Adapts a per-tile key function to the index-based key lambda a lazy list expects.
 */
package nl.lorreria.kijkdoos.ui

import nl.lorreria.kijkdoos.data.Tile

/** Item key for the poster at an index (for LazyListScope.items). */
internal class PosterRowKeyAt(
    private val key: (Tile) -> Any?,
    private val items: List<Tile>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
