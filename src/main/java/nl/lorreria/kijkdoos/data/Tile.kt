/*
 * Immutable item record; data-class equality compares every field, including the defaulted added,
 * epgId and archiveDays.
 */
package nl.lorreria.kijkdoos.data

data class Tile(
    val id: String,
    val name: String,
    val image: String?,
    val rating: String?,
    /** Added/modified timestamp; 0 when unknown. */
    val added: Long = 0L,
    /** EPG channel id; null when none is known. */
    val epgId: String? = null,
    /** Days of catch-up archive on this channel; 0 = none. */
    val archiveDays: Int = 0,
)
