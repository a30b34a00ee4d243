/*
 * Supplies home-feed helpers: an error-swallowing wrapper for suspend calls, a picker that turns
 * the full category list into at most eight keyword shortcuts, and a formatter that turns raw
 * category names into row titles.
 */
package nl.lorreria.kijkdoos.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.dp
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException

private val RowPadding = PaddingValues(horizontal = 28.dp)

/** Runs [block] and swallows any error except cancellation, returning null when it fails. */
private suspend fun <T> safely(block: suspend () -> T): T? = try {
    block()
} catch (e: CancellationException) {
    // Cancellation is rethrown so a cancelled coroutine stops instead of ending up as a null
    // result.
    throw e
} catch (e: Exception) {
    System.err.println("DBG safely: $e")
    null
}

private val featuredKeywords = listOf(
    "NETFLIX", "DISNEY", "AMAZON", "PRIME", "HBO",
    "APPLE", "VIDEOLAND", "SKYSHOWTIME", "BIOSCOOP", "KIDS"
)

private fun featuredCategories(all: List<nl.lorreria.kijkdoos.data.Category>): List<nl.lorreria.kijkdoos.data.Category> {
    // Only allowed content: never pick an adult category as a home-feed shortcut.
    val safe = all.filter {
        // A category must pass all three checks, and its categoryRank must be exactly zero.
        nl.lorreria.kijkdoos.data.categoryRank(it.name) == 0 &&
            !nl.lorreria.kijkdoos.data.isAdultCategory(it.name) &&
            !nl.lorreria.kijkdoos.data.isUnwantedForNewest(it.name)
    }
    val picked = LinkedHashMap<String, nl.lorreria.kijkdoos.data.Category>()
    for (k in featuredKeywords) {
        // One category per keyword, never one that is already picked for an earlier keyword.
        val cand = safe.filter {
            it.name.uppercase().contains(k) && it.id !in picked.values.map { c -> c.id }
        }
            // Shortest name first, then names that start with the keyword, then alphabetical.
            .sortedWith(
            compareBy<nl.lorreria.kijkdoos.data.Category>(
                { it.name.length },
                { !it.name.substringAfter('|').trim().uppercase().startsWith(k) },
                { it.name }
            )
        )
            .firstOrNull()
            ?: continue
        // Keying by keyword in a LinkedHashMap makes the returned list follow featuredKeywords
        // order, not the input order.
        picked[k] = cand
        // There are ten keywords, so the later ones are skipped once eight categories are found.
        if (picked.size >= 8) break
    }
    return picked.values.toList()
}

/** Row title like "NETFLIX" -> "Netflix", "SKYSHOWTIME" -> "SkyShowtime". */
private fun rowTitle(s: String): String = s.substringAfter('|').trim().lowercase()
    .split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ") { w ->
        val sky = w.startsWith("sky") && w.length > 3
        // Example: "NL| SKYSHOWTIME 4K" gives "SkyShowtime 4K". The digit rule is checked first,
        // so "sky1" becomes "SKY1", not "Sky1".
        when {
            w.matches(Regex("[a-z]*[0-9]+[a-z0-9]*")) -> w.uppercase() // h265, 4k
            sky -> "Sky" + w.substring(3).replaceFirstChar { it.uppercase() }
            else -> w.replaceFirstChar { it.uppercase() }
        }
    }
