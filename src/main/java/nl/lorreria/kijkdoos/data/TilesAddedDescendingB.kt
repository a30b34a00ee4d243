/*
 * Orders tiles newest first, so larger added values sort before smaller ones.
 */
package nl.lorreria.kijkdoos.data

class TilesAddedDescendingB<T> : Comparator<Tile> {
    override fun compare(a: Tile, b: Tile): Int = compareValues(b.added, a.added)
}
