/*
 * Shared state is last, lastKey and finished; only code holding lock writes them, but finished is
 * also read unlocked so each call can snapshot it before waiting.
 */
package nl.lorreria.kijkdoos.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Lets concurrent callers share one unit of work.
 *
 * [get] runs [block] under a lock. A caller that had to wait while another load with the same
 * [key] completed reuses that result (or failure) instead of running [block] again. A call whose
 * [key] differs from the last load's runs its own.
 *
 * Each completion bumps an epoch captured before locking, so a caller that arrives after the last
 * load finished always runs [block] again rather than returning the cached result.
 */
class SharedLoad<T> {
    private val lock = Mutex()
    private var last: Result<T>? = null
    private var lastKey: Any? = null

    @Volatile
    private var finished = 0L

    suspend fun get(key: Any? = null, block: suspend () -> T): T {
        // Snapshot taken before locking: if it reads 3 and a load in progress bumps it to 4, this
        // call reuses that load's result.
        val epoch = finished
        return lock.withLock {
            val cached = last
            // Keys are compared with equals, so two null keys match.
            if (finished != epoch && cached != null && lastKey == key) {
                cached.getOrThrow()
            } else {
                val result = try {
                    Result.success(block())
                } catch (ce: CancellationException) {
                    // Cancellation is rethrown, not stored, so no state changes and waiters run
                    // block themselves.
                    throw ce
                } catch (t: Exception) {
                    Result.failure(t)
                }
                last = result
                lastKey = key
                finished++
                result.getOrThrow()
            }
        }
    }
}
