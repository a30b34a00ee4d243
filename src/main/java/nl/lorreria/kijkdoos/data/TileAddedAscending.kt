/*
 * Orders tiles by their added value, oldest first; newestTiles builds its best heap on this order.
 * The recentParsedItems heap uses the same order.
 */
package nl.lorreria.kijkdoos.data

// Min-heap: de "kleinste" (oudste toegevoegde) ligt bovenaan, zodat die
//bij overschrijding eruit gepoll't wordt en we de nieuwste K bewaren.
internal class TileAddedAscending : Comparator<Tile> {
    override fun compare(a: Tile, b: Tile): Int = compareValues(a.added, b.added)
}
