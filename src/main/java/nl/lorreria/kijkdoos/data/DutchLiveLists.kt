/*
 * Loads live categories that have rank 0 and are not adult, then fetches each one's tiles
 * concurrently. Each category is paired with its tiles, or with null when that fetch failed, and
 * the filtered category order is kept.
 */
package nl.lorreria.kijkdoos.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun fetchDutchLiveLists(): List<Pair<Category, List<Tile>?>> = coroutineScope {
    Repo.categories(ContentType.LIVE)
        .filter { categoryRank(it.name) == 0 && !isAdultCategory(it.name) }
        .map { c ->
            c to async {
                // A failing category yields null instead of failing the whole list.
                try {
                    Repo.tiles(ContentType.LIVE, c.id)
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the scope still stops every fetch.
                    throw e
                } catch (e: Exception) {
                    null
                }
            }
        }
        .map { (c, d) -> c to d.await() }
}
