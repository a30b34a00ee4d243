package nl.lorreria.kijkdoos.player.dlna

/** Een UPnP-service van een DLNA-apparaat. */
data class DlnaService(
    val serviceType: String,
    val serviceId: String,
    val controlUrl: String,
    val eventSubUrl: String?,
    val scpdUrl: String?,
)
