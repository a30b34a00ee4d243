/*
 * Orders UHD titles newest first by their tile's added value, descending.
 */
package nl.lorreria.kijkdoos.data

class UhdTitlesAddedDescendingComparator : Comparator<UhdTitle> {
    override fun compare(a: UhdTitle, b: UhdTitle): Int = compareValues(b.tile.added, a.tile.added)
}
