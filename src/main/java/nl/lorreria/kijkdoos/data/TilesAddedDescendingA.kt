/*
 * Sorts tiles newest first by comparing their added values in reverse.
 */
package nl.lorreria.kijkdoos.data

class TilesAddedDescendingA<T> : Comparator<Tile> {
    override fun compare(a: Tile, b: Tile): Int = compareValues(b.added, a.added)
}
