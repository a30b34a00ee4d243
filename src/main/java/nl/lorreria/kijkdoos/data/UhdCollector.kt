/*
 * Gathers tiles through repeated add calls; result() then joins titles tagged UHD with untagged
 * tiles from trusted categories, so every tile should be fed before result() is read.
 */
package nl.lorreria.kijkdoos.data

/**
 * Collects UHD titles. A tile counts when its own name carries a UHD tag, or
 * when it is untagged and sits in one of [uhdCategories] that is trusted: a
 * category is not trusted once its tagged non-UHD tiles are at least as many
 * as its tagged UHD ones, and then contributes only its tagged UHD titles.
 */
class UhdCollector(private val uhdCategories: Set<String>) {
    private val named = mutableListOf<UhdTitle>()
    /**
     * Untagged tiles wait here, per category, until result() knows whether that category is
     * trusted; insertion order keeps the output in first-seen category order.
     */
    private val unlabelled = linkedMapOf<String, MutableList<Tile>>()
    private val labelledUhd = hashMapOf<String, Int>()
    private val labelledLower = hashMapOf<String, Int>()

    /** Feed one tile; tiles neither UHD-tagged nor in a UHD category are ignored. */
    fun add(tile: Tile, category: String?) {
        val quality = videoQuality(tile.name)
        // A tagged UHD title is kept whatever its category's trust, and it is still counted below
        // when its category is a UHD one.
        if (quality?.isUhd == true) named += UhdTitle(tile, category)
        if (category == null || category !in uhdCategories) return
        when {
            quality == null -> unlabelled.getOrPut(category) { mutableListOf() }.add(tile)
            quality.isUhd -> labelledUhd.merge(category, 1, Int::plus)
            else -> labelledLower.merge(category, 1, Int::plus)
        }
    }

    fun trustsCategory(category: String): Boolean {
        val nonUhd = labelledLower.getOrDefault(category, 0)
        // Example: 3 UHD-tagged against 3 lower-tagged gives 3 > 3, false, so not trusted; 4
        // against 3 is trusted.
        return nonUhd == 0 || labelledUhd.getOrDefault(category, 0) > nonUhd
    }

    fun result(): List<UhdTitle> =
        named + unlabelled
            .filterKeys { trustsCategory(it) }
            .flatMap { (category, tiles) -> tiles.map { UhdTitle(it, category) } }
}
