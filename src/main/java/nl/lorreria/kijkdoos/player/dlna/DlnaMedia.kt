/*
 * Prepares a media URL for a DLNA renderer. preferredUrl rewrites a live HLS playlist to its .ts
 * stream, for example ".../live/u/p/42.m3u8?x=1" becomes ".../live/u/p/42.ts?x=1". A name
 * containing a dot does not match and stays unchanged. mimeCandidates then orders the extension's
 * MIME types by what the renderer advertises, and protocolInfo formats each type for the renderer.
 */
package nl.lorreria.kijkdoos.player.dlna

/** Turns a media URL into what a DLNA renderer is handed: the URL, the MIME types
 * to offer and the protocolInfo. */
object DlnaMedia {

    /**
     * A fixed DLNA.ORG_FLAGS value that protocolInfo appends for every non-playlist type.
     */
    private const val FLAGS = "01700000000000000000000000000000"

    /** A live `.m3u8` url of the form `.../live/a/b/name.m3u8`, with optional query. */
    private val liveHls = Regex("""^(.*/live/[^/]+/[^/]+/[^/?#.]+)\.m3u8(\?.*)?$""")

    /** For a live HLS url the `.ts` variant with the same query, otherwise [url] itself. */
    fun preferredUrl(url: String): String =
        liveHls.matchEntire(url)?.let { it.groupValues[1] + ".ts" + it.groupValues[2] } ?: url

    /** Lower-case extension of the url's last path segment, without query or fragment;
     * empty when there is none. */
    fun extensionOf(url: String): String =
        url.substringBefore('?').substringBefore('#').substringAfterLast('/').substringAfterLast('.', "").lowercase()

    /** MIME types to offer for a file extension, most likely first. */
    fun mimeTypesFor(ext: String): List<String> = when (ext) {
        "mp4", "m4v" -> listOf("video/mp4", "video/x-m4v")
        "mkv" -> listOf("video/x-matroska", "video/x-mkv", "video/mkv")
        "avi" -> listOf("video/x-msvideo", "video/avi")
        "mpg", "mpeg" -> listOf("video/mpeg")
        "mov" -> listOf("video/quicktime")
        "wmv" -> listOf("video/x-ms-wmv")
        "flv" -> listOf("video/x-flv")
        "webm" -> listOf("video/webm")
        "ts", "mts", "m2ts" -> listOf("video/mp2t", "video/vnd.dlna.mpeg-tts", "video/mpeg")
        "m3u8" -> listOf("application/vnd.apple.mpegurl", "application/x-mpegurl")
        else -> listOf("video/mp4", "video/mp2t")
    }

    /** The url's own MIME candidates, those that [sink] (protocolInfo entries) advertises
     * first, then the rest as fallback. */
    fun mimeCandidates(url: String, sink: List<String>): List<String> {
        // An unknown or empty extension falls to the else list, video/mp4 then video/mp2t.
        val own = mimeTypesFor(extensionOf(url))
        // protocolInfo entries have the form protocol:network:mime:extra, so index 2 is the MIME
        // type. Entries with fewer than three fields are skipped.
        val supported = sink.mapNotNull { it.split(':').getOrNull(2)?.trim()?.lowercase() }.toSet()
        // partition keeps the original order within each group. For a .mkv url with a sink
        // offering only video/x-mkv, the result is video/x-mkv, video/x-matroska, video/mkv.
        val (known, rest) = own.partition { it in supported }
        return known + rest
    }

    /** protocolInfo for [mime]: playlists get no DLNA fields; otherwise `DLNA.ORG_OP`
     * is `00` for live streams and `01` (range seeks) for the rest. */
    fun protocolInfo(mime: String, live: Boolean): String =
        if (mime.contains("mpegurl"))
            "http-get:*:$mime:*"
        else
            "http-get:*:$mime:DLNA.ORG_OP=${if (live) "00" else "01"};DLNA.ORG_CI=0;DLNA.ORG_FLAGS=$FLAGS"
}
