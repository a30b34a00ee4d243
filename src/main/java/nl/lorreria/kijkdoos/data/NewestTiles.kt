/*
 * Downloads the whole movie or series list from player_api.php in one blocking request and reads
 * it as a stream with a JsonReader. Each object becomes a Tile, and every valid one is passed to
 * onItem before items outside allowedCategories are dropped. Two bounded min-heaps keep the newest
 * limit items: one holds every remaining item, and the other holds only items whose release year
 * reaches minYear. The result lists the year-filtered set newest first and, when that set has
 * fewer than twelve, adds other recent items up to twelve.
 */
package nl.lorreria.kijkdoos.data

import com.google.gson.stream.JsonReader
import java.io.IOException
import java.util.PriorityQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

// — Nieuwe items bovenaan.
internal fun XtreamClient.newestTiles(
    type: ContentType,
    limit: Int,
    onItem: ((Tile, String?) -> Unit)?,
    allowedCategories: Set<String>,
    minYear: Int,
): List<Tile> {
    val action = if (type == ContentType.MOVIES) "get_vod_streams" else "get_series"
    val url = "$base/player_api.php".toHttpUrl().newBuilder()
        .addQueryParameter("username", session.username)
        .addQueryParameter("password", session.password)
        .addQueryParameter("action", action)
        .build()
    // Derived client with a 180-second read timeout and no overall call limit, so a slow, very
    // large catalogue can finish downloading.
    val longClient = XtreamClient.http.newBuilder().readTimeout(180, TimeUnit.SECONDS).callTimeout(0, TimeUnit.SECONDS).build()
    try {
        longClient.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw XtreamException("Server antwoordde met HTTP ${resp.code}")
            // Twee top-N-heaps binnen het categorie-filter: één alleen met recente jaren,
            //één met alle items als aanvulling.
            val best = PriorityQueue<Tile>(
                limit + 1,
                TileAddedAscending(),
            )
            val recentParsedItems = PriorityQueue<Tile>(
                limit + 1,
                TileAddedAscending(),
            )
            // Streamend parsen i.p.v. de hele body eerst als String in te lezen.
            JsonReader(resp.body!!.charStream().buffered()).use { r ->
                r.isLenient = true
                r.beginArray()
                while (r.hasNext()) {
                    var sid: String? = null
                    var name: String? = null
                    var cover: String? = null
                    var rating: String? = null
                    // Missing or non-numeric added values stay 0, so those tiles rank as oldest.
                    var added = 0L
                    var catId: String? = null
                    var releaseDate: String? = null
                    r.beginObject()
                    // Both added keys write the same variable, so the last one in an object wins;
                    // for release dates the first non-blank one is kept.
                    while (r.hasNext()) when (r.nextName()) {
                        "stream_id", "series_id" -> sid = r.optString()
                        "rating" -> rating = r.optString()
                        "name" -> name = r.optString()
                        "stream_icon", "cover" -> cover = r.optString()
                        "added", "last_modified" -> added = r.optString()?.toLongOrNull() ?: 0L
                        "releaseDate", "release_date" -> if (releaseDate.isNullOrBlank()) releaseDate = r.optString() else r.skipValue()
                        "category_id" -> catId = r.optString()
                        else -> r.skipValue()
                    }
                    r.endObject()
                    if (sid != null && name != null && onItem != null) {
                        onItem(Tile(sid, name, cover?.takeIf { it.isNotBlank() }, rating, added), catId)
                    }
                    // A null catId is never in the set, so when a filter is given, items without a
                    // category are skipped.
                    if (sid != null && name != null && allowedCategories.isNotEmpty() && catId !in allowedCategories) {
                        continue
                    }
                    if (sid != null && name != null) {
                        val tile = Tile(sid, name, cover?.takeIf { it.isNotBlank() }, rating, added)
                        // Jaar uit releaseDate; bij ontbreken uit de (jaar)-suffix in de naam.
                        val releaseYear = releaseDate?.take(4)?.toIntOrNull() ?: yearInTitle(name)
                        recentParsedItems.add(tile)
                        if (recentParsedItems.size > limit) recentParsedItems.poll()
                        // Alleen echt nieuwe items voeden de eigen topsectie (drempeljaar; onbekend = uitsluiten).
                        if (releaseYear != null && releaseYear >= minYear) {
                            best.add(tile)
                            // Adding and then polling the smallest keeps the newest limit items;
                            // with limit 3 and added values 5, 1, 9, 4, the heap ends as 4, 5, 9.
                            if (best.size > limit) best.poll()
                        }
                    }
                }
                r.endArray()
            }
            val want = 12
            val ranked = best.sortedWith(TileAddedDescending()).toMutableList()
            // The filler is the newest recent items not already ranked, appended after the
            // year-filtered ones until there are twelve.
            if (ranked.size < want) {
                val existing = ranked.mapTo(HashSet()) { it.id }
                // fill missing slots with the newest remaining items
                val filler = recentParsedItems.sortedWith(TileAddedDescending()).filter { it.id !in existing }
                ranked.addAll(filler.take(want - ranked.size))
            }
            return ranked
        }
    } catch (ce: CancellationException) {
        // Coroutine-annulering moet omhoog.
        throw ce
    } catch (_: IllegalStateException) {
        // CancellationException extends IllegalStateException, so its catch must stay first, or
        // cancellation would become an XtreamException; other IllegalStateExceptions come from
        // JsonReader meeting an unexpected token.
        throw XtreamException("Onverwachte reactie van de server")
    } catch (e: IOException) {
        throw friendly(e)
    }
}
