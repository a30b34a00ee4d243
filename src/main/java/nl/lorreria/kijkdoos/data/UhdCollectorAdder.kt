/*
 * A function object that forwards each tile and optional name to the collector.
 */
package nl.lorreria.kijkdoos.data

class UhdCollectorAdder(private val collector: UhdCollector) : (Tile, String?) -> Unit {
    override operator fun invoke(tile: Tile, name: String?) {
        collector.add(tile, name)
    }
}
