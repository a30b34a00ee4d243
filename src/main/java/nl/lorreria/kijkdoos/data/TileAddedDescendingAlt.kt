/*
 * Newest-first added order used to sort the filler items in newestTiles.
 */
package nl.lorreria.kijkdoos.data

internal class TileAddedDescendingAlt : Comparator<Tile> {
    override fun compare(a: Tile, b: Tile): Int = compareValues(b.added, a.added)
}
