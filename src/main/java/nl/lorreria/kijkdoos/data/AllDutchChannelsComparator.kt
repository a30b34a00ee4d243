/*
 * Orders tiles alphabetically by name, ignoring case, so letter case never changes position.
 */
package nl.lorreria.kijkdoos.data

class AllDutchChannelsComparator : Comparator<Tile> {
    override fun compare(a: Tile, b: Tile): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}
