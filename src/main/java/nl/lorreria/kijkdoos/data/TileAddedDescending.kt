/*
 * Orders tiles by added value, newest first, to rank the best heap. It also sorts the filler items
 * in newestTiles and the movies and series of a category.
 */
package nl.lorreria.kijkdoos.data

internal class TileAddedDescending : Comparator<Tile> {
    override fun compare(a: Tile, b: Tile): Int = compareValues(b.added, a.added)
}
