/*
 * Holds an account's subscription state and derives whether the connection limit is reached.
 */
package nl.lorreria.kijkdoos.data

/** Abonnementsinformatie van een account. */
data class AccountInfo(
    val status: String,
    val expires: Long?,
    val maxConnections: Int?,
    val activeConnections: Int?,
    val message: String?,
    val timezone: String? = null,
) {
    /** True wanneer het account op zijn verbindingslimiet zit. */
    val allConnectionsBusy: Boolean
        get() {
            val max = maxConnections ?: 0
            val active = activeConnections ?: 0
            // Missing or zero maximum means no limit; max 2, active 2 is busy.
            return max > 0 && active >= max
        }
}
