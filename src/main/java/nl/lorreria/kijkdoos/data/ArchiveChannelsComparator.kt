/*
 * Splits categories into two ranks for sorting, putting archive categories first.
 */
package nl.lorreria.kijkdoos.data

// Categories whose name contains "TERUGKIJK" sort before all others.
class ArchiveChannelsComparator : Comparator<Category> {
    /**
     * Two categories in the same group compare as 0, so a stable sort keeps their incoming order.
     */
    override fun compare(a: Category, b: Category): Int =
        compareValues(if (a.name.uppercase().contains("TERUGKIJK")) 0 else 1, if (b.name.uppercase().contains("TERUGKIJK")) 0 else 1)
}
