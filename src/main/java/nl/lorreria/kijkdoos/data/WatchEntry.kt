/*
 * Builds continue-watching records for movies and episodes through the companion factories, which
 * set key, type, title, image and url while position, duration and updatedAt start at zero.
 */
package nl.lorreria.kijkdoos.data

/** One item in the "continue watching" list, keyed by movie or series id. */
data class WatchEntry(
    val key: String, // "M:<movie id>" or "S:<series id>"
    val type: ContentType,
    val contentId: String,
    val title: String,
    val image: String?,
    /** Play URL for the movie, or for the episode being resumed. */
    val url: String,
    val position: Long = 0,
    val duration: Long = 0,
    val updatedAt: Long = 0,
) {
    companion object {
        fun forMovie(m: MovieDetail, url: String) = WatchEntry(
            key = "M:${m.id}", type = ContentType.MOVIES, contentId = m.id,
            title = m.name.displayTitle(), image = m.backdrop ?: m.poster, url = url,
        )

        /**
         * The key uses only the series id, so every episode of one show gives the same key, and
         * the episode label is appended to the show title after a middle dot.
         */
        fun forEpisode(show: ShowDetail, ep: Episode, url: String, label: String) = WatchEntry(
            key = "S:${show.id}", type = ContentType.SERIES, contentId = show.id,
            title = "${show.name.displayTitle()} · $label",
            image = ep.image ?: show.backdrop ?: show.cover, url = url,
        )
    }
}
