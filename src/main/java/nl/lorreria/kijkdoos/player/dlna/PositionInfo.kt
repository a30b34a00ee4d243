package nl.lorreria.kijkdoos.player.dlna

/** Wat `GetPositionInfo()` geeft. */
data class PositionInfo(
    val relTimeMs: Long,
    val durationMs: Long,
    /** De URI van de huidige track. */
    val trackUri: String?,
)
