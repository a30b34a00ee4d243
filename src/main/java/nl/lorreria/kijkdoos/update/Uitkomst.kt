/*
 * The outcome of one update check as ManifestLezer.beslis decides it: up to date (with the newest
 * version the manifest names), or a newer version with this system's file (null when the manifest
 * has none) and whether installing it is mandatory.
 */
package nl.lorreria.kijkdoos.update

sealed interface Uitkomst {
    data class Actueel(val nieuwste: Versie) : Uitkomst

    data class Nieuw(val manifest: Manifest, val bestand: Bestand?, val verplicht: Boolean) : Uitkomst
}
