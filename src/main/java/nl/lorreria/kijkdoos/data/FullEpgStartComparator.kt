/*
 * Orders EPG entries by their start value, lowest first, using compareValues.
 */
package nl.lorreria.kijkdoos.data

internal class FullEpgStartComparator : Comparator<EpgEntry> {
    override fun compare(a: EpgEntry, b: EpgEntry): Int = compareValues(a.start, b.start)
}
