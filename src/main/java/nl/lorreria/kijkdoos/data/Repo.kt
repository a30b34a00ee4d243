/*
 * Picks the current and upcoming programme from an EPG list.
 */
package nl.lorreria.kijkdoos.data

/** The entry airing at [nowSec] and the first entry starting after it. */
fun nowAndNext(entries: List<EpgEntry>, nowSec: Long): Pair<EpgEntry?, EpgEntry?> {
    val current = entries.firstOrNull { it.start <= nowSec && nowSec < it.end }
    // If one programme airs until 1,800, the next must start at or after 1,800.
    val next = entries.firstOrNull { it.start >= (current?.end ?: nowSec) && it.start > nowSec }
    return current to next
}
