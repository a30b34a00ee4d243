/*
 * Sliding-window limiter: allow first drops timestamps that are at least periodMs old, then
 * accepts only while fewer than max remain.
 */
package nl.lorreria.kijkdoos.window

/**
 * Rate limiter for the repairs after restoring from fullscreen: within [periodMs] there can be
 * no more than [max] repair cycles.
 */
internal class RepairLimiter(
    private val max: Int = 4,
    private val periodMs: Long = 10_000,
) {
    private val times = ArrayDeque<Long>()

    /** Returns whether a repair may happen at [nowMs], and if so records it. */
    fun allow(nowMs: Long): Boolean {
        // Example with the defaults: calls at 0, 1, 2 and 3 s succeed, a call at 5 s fails, and a
        // call at 10 s evicts 0 and succeeds.
        while (times.isNotEmpty() && nowMs - times.first() >= periodMs) times.removeFirst()
        if (times.size >= max) return false
        times.addLast(nowMs)
        return true
    }

    fun reset() = times.clear()
}
