/*
 * Orders episodes by their number, lowest first, using compareValues.
 */
package nl.lorreria.kijkdoos.data

internal class EpisodeNumberComparator : Comparator<Episode> {
    override fun compare(a: Episode, b: Episode): Int = compareValues(a.number, b.number)
}
