/*
 * Holds one programme guide entry with its time span and archive flag.
 */
package nl.lorreria.kijkdoos.data

data class EpgEntry(val title: String, val description: String?, val start: Long, val end: Long,
                    val hasArchive: Boolean = false)
