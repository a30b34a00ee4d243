package nl.lorreria.kijkdoos.player.dlna

/**
 * Why a cast failed.
 * [kind] classifies the failure, if known; [message] is the user-facing line.
 */
data class CastProblem(
    val message: String,
    val kind: DlnaException.Kind? = null,
    /** UPnP error code the TV returned, if any. */
    val code: Int? = null,
)
