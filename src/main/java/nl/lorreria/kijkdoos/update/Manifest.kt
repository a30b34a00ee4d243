package nl.lorreria.kijkdoos.update

/**
 * Gegevens uit het manifest van een release.
 */
data class Manifest(
    val versie: Versie,
    val datum: String?,
    val notities: List<String>,
    /** Oudst toegestane versie, of null als er geen ondergrens gezet is. */
    val minimaleVersie: Versie?,
    val bestanden: Map<String, Bestand>,
)
