package nl.lorreria.kijkdoos.player.dlna

/** Een UPnP SOAP-fault van een renderer: foutcode en omschrijving. */
data class SoapFault(
    /** De `<errorCode>`. */
    val code: Int?,

    /** De `<errorDescription>`. */
    val description: String?,
)
