/*
 * The same oldest-first added order, used for the recentParsedItems heap.
 */
package nl.lorreria.kijkdoos.data

internal class TileAddedAscendingAlt : Comparator<Tile> {
    override fun compare(a: Tile, b: Tile): Int = compareValues(a.added, b.added)
}
