/*
 * Fetches account info, returning null on any failure except cancellation, which is rethrown.
 */
package nl.lorreria.kijkdoos.data

import java.util.concurrent.CancellationException

internal suspend fun fetchAccountInfo(): AccountInfo? = try {
    Repo.account()
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    null
}
