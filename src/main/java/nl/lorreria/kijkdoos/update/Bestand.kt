/*
 * Holds one downloadable file's location, byte size and SHA-256 hash.
 */
package nl.lorreria.kijkdoos.update

data class Bestand(val url: String, val grootte: Long, val sha256: String)
