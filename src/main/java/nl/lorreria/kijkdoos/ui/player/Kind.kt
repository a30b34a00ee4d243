/*
 * Pairs each of three content kinds with a label for display and the ContentType it stands for.
 */
package nl.lorreria.kijkdoos.ui.player

import nl.lorreria.kijkdoos.data.ContentType

/** The three kinds of content, each with its label and content type. */
internal enum class Kind(val label: String, val type: ContentType) {
    LIVE("Live", ContentType.LIVE),
    FILMS("Films", ContentType.MOVIES),
    SERIES("Series", ContentType.SERIES),
}
