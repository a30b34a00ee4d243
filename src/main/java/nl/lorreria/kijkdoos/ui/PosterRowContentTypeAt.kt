/*
 * Adapts a per-tile content-type function to an index lookup over the given tile list.
 */
package nl.lorreria.kijkdoos.ui

import nl.lorreria.kijkdoos.data.Tile

/** Content type for the poster at an index (for LazyListScope.items). */
internal class PosterRowContentTypeAt(
    private val contentType: (Tile) -> Any?,
    private val items: List<Tile>,
) : (Int) -> Any? {
    /**
     * An out-of-range index throws from the list lookup before contentType runs.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
