/*
 * Enumerates the three content kinds, each carrying its display label.
 */
package nl.lorreria.kijkdoos.data

enum class ContentType(val label: String) { MOVIES("Films"), SERIES("Series"), LIVE("Live TV") }
