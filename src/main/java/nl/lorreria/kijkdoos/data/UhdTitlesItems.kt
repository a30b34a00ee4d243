/*
 * Loads UhdTitle entries for a type, rescanning the full list only when the cache cannot serve the
 * request.
 */
package nl.lorreria.kijkdoos.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

/** Cached for 24h; served from cache when fresh or on a metered connection,
 *  and from the old cache when a refresh fails. */
suspend fun uhdTitlesItems(type: ContentType): List<UhdTitle> {
    Repo.newestLock.withLock {
        val cachedInfo = Repo.readUhd(type)
        // first is a stored epoch second; stored at 1,000, it stays fresh until 87,400.
        val fresh = cachedInfo != null && System.currentTimeMillis() / 1000 - cachedInfo.first < Repo.NEWEST_TTL_SECONDS
        if (cachedInfo != null && (fresh || Repo.isMetered())) return cachedInfo.second

        return try {
            Repo.scanFullList(type)
            Repo.readUhd(type)?.second ?: emptyList()
        } catch (e: CancellationException) {
            // Cancellation is rethrown, not answered with stale data.
            throw e
        } catch (e: Exception) {
            cachedInfo?.second ?: throw e
        }
    }
}
