/*
 * Bundles transport state, status and speed strings with value equality.
 */
package nl.lorreria.kijkdoos.player.dlna

data class TransportInfo(val state: String, val status: String, val speed: String)
