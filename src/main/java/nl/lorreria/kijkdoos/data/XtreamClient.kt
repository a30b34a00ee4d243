/*
 * Talks to one server's player_api.php endpoint for a single session. It turns the server's
 * loosely typed JSON into account, category, tile, EPG and detail models, and builds movie,
 * episode, live and catch-up stream URLs from the same base address and credentials. Catalogue and
 * detail methods go through call, which builds the query, awaits the body on the shared OkHttp
 * client via awaitBody, parses it with the lenient Json instance and rejects auth-0 replies.
 * newest builds its own request and reads the array token by token with Gson's JsonReader instead.
 * Network and HTTP failures become XtreamException with Dutch messages.
 */
package nl.lorreria.kijkdoos.data

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.MalformedJsonException
import java.io.IOException
import java.io.InterruptedIOException
import java.io.StringReader
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** Xtream Codes-client. */
class XtreamClient(internal val session: Session) {

    internal val base: String
        get() = if (Repo.forceHttp) forceHttp(session.server) else session.server
    /**
     * The path segment shared by all stream URLs; username and password are interpolated as they
     * stand, with no query-style encoding.
     */
    private val creds: String get() = "${session.username}/${session.password}"

    // ---------- verbinding ----------

    suspend fun authenticate(): AccountInfo {
        // Passing no action makes call skip its own auth-0 check, so the login check happens here;
        // any reply that is not an object, such as an array, counts as a failed login.
        val body = call(action = null, params = emptyArray()) as? JsonObject
            ?: throw XtreamException("Inloggen mislukt: controleer server, gebruikersnaam en wachtwoord")
        val user = body.objectOf("user_info")
            ?: throw XtreamException("Inloggen mislukt: controleer server, gebruikersnaam en wachtwoord")
        // contentOf returns the primitive's trimmed text, so a JSON number 1 and the string " 1 "
        // both pass, while a missing key, "0" or true fail.
        if (user.contentOf("auth") != "1") {
            throw XtreamException("Inloggen mislukt: controleer gebruikersnaam en wachtwoord")
        }
        // server_info is optional; without it only the timezone is null and the account is still
        // returned.
        val server = body.objectOf("server_info")
        // Numeric fields that fail to parse become null instead of throwing; for example,
        // max_connections "abc" gives null.
        return AccountInfo(
            status = user.contentOf("status") ?: "onbekend",
            expires = user.contentOf("exp_date")?.toLongOrNull(),
            maxConnections = user.contentOf("max_connections")?.toIntOrNull(),
            activeConnections = user.contentOf("active_cons")?.toIntOrNull(),
            message = user.contentOf("message"),
            timezone = server?.contentOf("timezone"),
        )
    }

    // ---------- catalogus (lichte lijsten) ----------

    suspend fun categories(type: ContentType): List<Category> {
        // The when is exhaustive, so a new ContentType value must also be mapped here and in
        // newest.
        val action = when (type) {
            ContentType.MOVIES -> "get_vod_categories"
            ContentType.SERIES -> "get_series_categories"
            ContentType.LIVE -> "get_live_categories"
        }
        // A reply that is not an array, such as an error object, yields an empty list rather than
        // an error; entries without category_id are dropped, and a missing name falls back to the
        // id.
        val arr = call(action, emptyArray()) as? JsonArray ?: return emptyList()
        return arr.objects().mapNotNull { o ->
            val id = o.contentOf("category_id") ?: return@mapNotNull null
            Category(id, o.contentOf("category_name") ?: id)
        }
    }

    /** Films van één categorie. */
    suspend fun movies(categoryId: String): List<Tile> =
        call("get_vod_streams", arrayOf("category_id" to categoryId)).objects().mapNotNull { o ->
            val id = o.contentOf("stream_id") ?: return@mapNotNull null
            // Entries lacking stream_id or name are skipped; an added value that is absent or
            // non-numeric becomes 0.
            val name = o.contentOf("name") ?: return@mapNotNull null
            Tile(id, name, o.contentOf("stream_icon"), o.contentOf("rating"),
                 o.contentOf("added")?.toLongOrNull() ?: 0L)
        }

    /** Series van één categorie. */
    suspend fun shows(categoryId: String): List<Tile> =
        call("get_series", arrayOf("category_id" to categoryId)).objects().mapNotNull { o ->
            val id = o.contentOf("series_id") ?: return@mapNotNull null
            // Series use cover for the image and last_modified in the slot that movies fill with
            // added.
            val name = o.contentOf("name") ?: return@mapNotNull null
            Tile(id, name, o.contentOf("cover"), o.contentOf("rating"),
                 o.contentOf("last_modified")?.toLongOrNull() ?: 0L)
        }

    /** Live-kanalen van één categorie. */
    suspend fun channels(categoryId: String): List<Tile> =
        call("get_live_streams", arrayOf("category_id" to categoryId)).objects().mapNotNull { o ->
            val id = o.contentOf("stream_id") ?: return@mapNotNull null
            // Live tiles carry no rating; id and name are still required.
            val name = o.contentOf("name") ?: return@mapNotNull null
            val icon = o.contentOf("stream_icon")
            val epg = o.contentOf("epg_channel_id")
            // Met archief maar zonder geldige duur telt als één dag.
            val days = if (o.contentOf("tv_archive") == "1") {
                // Only the exact text "1" enables archive; for example, duration "7" gives 7,
                // duration "abc" gives 1, and tv_archive "0" gives 0 whatever the duration.
                o.contentOf("tv_archive_duration")?.toIntOrNull() ?: 1
            } else 0
            Tile(id, name, icon, null, epgId = epg, archiveDays = days)
        }

    /** Volledige EPG-listing van een kanaal (get_simple_data_table). */
    suspend fun fullEpg(streamId: String): List<EpgEntry> {
        // Any reply that is not an object yields an empty list.
        val body = call("get_simple_data_table", arrayOf("stream_id" to streamId)) as? JsonObject
            ?: return emptyList()
        // objects() returns an empty list when epg_listings is not an array, and drops entries
        // that are not objects.
        val listings = body["epg_listings"]?.objects() ?: emptyList()
        // After mapping, entries sharing a start time keep the first one listed, then the result
        // is sorted; for example, rows starting at 1000, 1000 and 900 yield 900 and 1000.
        return listings.mapNotNull { ev ->
            val start = ev.contentOf("start_timestamp")?.toLongOrNull() ?: return@mapNotNull null
            val end = ev.contentOf("stop_timestamp")?.toLongOrNull() ?: return@mapNotNull null
            // Entries with zero or negative length are dropped, as are those missing a timestamp
            // or whose title decodes to nothing.
            if (end <= start) return@mapNotNull null
            EpgEntry(
                title = decodeEpgText(ev.contentOf("title")) ?: return@mapNotNull null,
                description = decodeEpgText(ev.contentOf("description")),
                start = start,
                end = end,
                hasArchive = ev.contentOf("has_archive") == "1",
            )
        }.distinctBy { it.start }.sortedWith(FullEpgStartComparator())
    }

    /** Korte EPG van een kanaal (get_short_epg). */
    suspend fun shortEpg(streamId: String, limit: Int = 4): List<EpgEntry> {
        // limit is sent as a query string; the server decides how many rows return, and no
        // trimming happens here.
        val body = call("get_short_epg", arrayOf("stream_id" to streamId, "limit" to limit.toString())) as? JsonObject
            ?: return emptyList()
        val listings = body["epg_listings"]?.objects() ?: emptyList()
        // Unlike fullEpg, no duplicate or length filter applies here, and hasArchive is not set.
        return listings.mapNotNull { ev ->
            val start = ev.contentOf("start_timestamp")?.toLongOrNull() ?: return@mapNotNull null
            val end = ev.contentOf("stop_timestamp")?.toLongOrNull() ?: return@mapNotNull null
            EpgEntry(
                title = decodeEpgText(ev.contentOf("title")) ?: return@mapNotNull null,
                description = decodeEpgText(ev.contentOf("description")),
                start = start,
                end = end,
            )
        }.sortedWith(ShortEpgStartComparator())
    }

    /** EPG-tekst is meestal base64; lukt het decoderen niet, dan blijft de ruwe tekst staan. */
    private fun decodeEpgText(raw: String?): String? {
        // Null in gives null out, so a missing description stays null.
        if (raw == null) return null
        return try {
            // Whitespace, including line breaks inside the encoded text, is stripped first because
            // the basic decoder rejects it; the bytes are read as UTF-8 and trimmed, and a blank
            // result becomes null, which makes the EPG methods drop the entry when it is the
            // title.
            String(Base64.getDecoder().decode(raw.filterNot { c -> c.isWhitespace() }), Charsets.UTF_8)
                .trim().takeIf { it.isNotEmpty() }
        } catch (e: IllegalArgumentException) {
            // The basic decoder throws IllegalArgumentException on any character outside its
            // alphabet, so such text is returned unchanged and untrimmed.
            raw
        }
    }

    /**
     * Nieuwste items van een content-type uit [allowedCategories], vanaf [minYear], hooguit [limit].
     * [onItem] krijgt (tegel, categorie) per gekozen item.
     */
    suspend fun newest(
        type: ContentType,
        allowedCategories: Set<String>,
        minYear: Int,
        limit: Int,
        onItem: ((Tile, String) -> Unit)? = null,
    ): List<Tile> = withContext(Dispatchers.IO) {
        // These are the same list actions as movies, shows and channels, but with no category_id,
        // so the whole list for the type is fetched and filtered locally.
        val action = when (type) {
            ContentType.MOVIES -> "get_vod_streams"
            ContentType.SERIES -> "get_series"
            ContentType.LIVE -> "get_live_streams"
        }
        // This builds the same URL as call, but without its tree parse, because only a few fields
        // per item are kept from what may be a very large array.
        val url = "$base/player_api.php".toHttpUrl().newBuilder()
            .addQueryParameter("username", session.username)
            .addQueryParameter("password", session.password)
            .addQueryParameter("action", action)
            .build()
        // The body is still held in full as one string; only the JSON element tree is avoided.
        val raw = http.newCall(Request.Builder().url(url).build()).awaitBody()
        // A blank body gives an empty list here, whereas call throws on the same case.
        if (raw.isBlank()) return@withContext emptyList()
        val found = mutableListOf<Triple<Long, Tile, String>>()
        // use closes the reader; a top-level value that is not an array, such as an error object,
        // leaves found empty.
        JsonReader(StringReader(raw)).use { r ->
            if (r.peek() != JsonToken.BEGIN_ARRAY) return@use
            r.beginArray()
            while (r.hasNext()) {
                // Elements that are not objects are skipped whole so the array walk stays aligned.
                if (r.peek() != JsonToken.BEGIN_OBJECT) { r.skipValue(); continue }
                var id: String? = null; var name: String? = null; var image: String? = null
                var rating: String? = null; var added: String? = null; var category: String? = null
                var year: String? = null
                r.beginObject()
                while (r.hasNext()) {
                    // Movie and series key names share one set of variables so one loop serves
                    // both shapes; if an object has both keys of a pair, the later one wins.
                    when (r.nextName()) {
                        "stream_id", "series_id" -> id = r.optString()
                        "name" -> name = r.optString()
                        "stream_icon", "cover" -> image = r.optString()
                        "rating" -> rating = r.optString()
                        "added", "last_modified" -> added = r.optString()
                        "category_id" -> category = r.optString()
                        "year" -> year = r.optString()
                        else -> r.skipValue()
                    }
                }
                r.endObject()
                // An item needs a non-blank id and name and a category present in
                // allowedCategories; the category is trimmed before matching, so the set must hold
                // trimmed ids.
                val cleanId = id?.trim()?.takeIf { it.isNotEmpty() } ?: continue
                val cleanName = name?.trim()?.takeIf { it.isNotEmpty() } ?: continue
                val cat = category?.trim() ?: continue
                if (cat !in allowedCategories) continue
                // A missing or non-numeric year passes; with minYear 2020, "2019" is dropped, but
                // an empty year and "n/a" are kept.
                val y = year?.trim()?.toIntOrNull()
                if (y != null && y < minYear) continue
                // A missing added value counts as 0, so such items sort last.
                val addedSec = added?.trim()?.toLongOrNull() ?: 0L
                found += Triple(addedSec, Tile(cleanId, cleanName, image, rating, addedSec), cat)
            }
            r.endArray()
        }
        // The sort is stable and descending on added, then limit is applied, with a negative limit
        // treated as 0; onItem runs only for kept tiles, in result order, on the IO dispatcher.
        found.sortedByDescending { it.first }.take(limit.coerceAtLeast(0)).map { (_, tile, cat) ->
            onItem?.invoke(tile, cat)
            tile
        }
    }

    /**
     * Reads the current value as text where possible: null gives null, nested arrays and objects
     * are skipped to null, and booleans become "true" or "false"; Gson's nextString also returns
     * numbers as their text, so stream_id 42 becomes "42".
     */
    internal fun JsonReader.optString(): String? = when (peek()) {
        JsonToken.NULL -> { nextNull(); null }
        JsonToken.BEGIN_ARRAY, JsonToken.BEGIN_OBJECT -> { skipValue(); null }
        JsonToken.BOOLEAN -> nextBoolean().toString()
        else -> nextString()
    }

    // ---------- detail (volledige info) ----------

    suspend fun movieDetail(id: String): MovieDetail {
        // Unlike the list methods, a reply that is not an object throws here.
        val body = call("get_vod_info", arrayOf("vod_id" to id)) as? JsonObject
            ?: throw XtreamException("Geen filminformatie ontvangen")
        // A missing info object is replaced by an empty one, so every lookup returns null and the
        // fallbacks apply.
        val info = body.objectOf("info") ?: JsonObject(emptyMap())
        val data = body.objectOf("movie_data")
        // Each field tries its keys in order; the title falls back to movie_data then "Film",
        // releaseDate keeps the first four characters, so "2019-05-03" gives "2019", backdrop
        // takes the first non-blank string of an array or single value, and the container
        // extension falls back to "mp4".
        return MovieDetail(
            id = id,
            name = info.contentOf("name") ?: data?.contentOf("name") ?: "Film",
            originalName = info.contentOf("o_name"),
            poster = info.contentOf("movie_image") ?: info.contentOf("cover_big"),
            backdrop = info["backdrop_path"].firstString(),
            plot = info.contentOf("plot") ?: info.contentOf("description"),
            genre = info.contentOf("genre"),
            cast = info.contentOf("cast") ?: info.contentOf("actors"),
            director = info.contentOf("director"),
            year = (info.contentOf("releasedate") ?: info.contentOf("release_date"))?.take(4),
            duration = info.contentOf("duration"),
            rating = info.contentOf("rating"),
            country = info.contentOf("country"),
            age = info.contentOf("age") ?: info.contentOf("mpaa_rating"),
            trailer = info.contentOf("youtube_trailer") ?: info.contentOf("trailer"),
            added = data?.contentOf("added")?.toLongOrNull() ?: 0L,
            ext = data?.contentOf("container_extension")
                ?: info.contentOf("container_extension") ?: "mp4",
        )
    }

    suspend fun showDetail(id: String): ShowDetail {
        // A reply that is not an object throws, as in movieDetail.
        val body = call("get_series_info", arrayOf("series_id" to id)) as? JsonObject
            ?: throw XtreamException("Geen serie-informatie ontvangen")
        val info = body.objectOf("info") ?: JsonObject(emptyMap())
        // A sorted map keyed by number orders seasons numerically, so season 10 comes after season
        // 2 rather than before it as text would.
        val seasons = sortedMapOf<Int, List<Episode>>()
        // episodes must be an object keyed by season; any other shape leaves seasons empty.
        val eps = body["episodes"] as? JsonObject
        eps?.forEach { (seasonKey, value) ->
            val list = value.objects().mapNotNull { e ->
                val epId = e.contentOf("id") ?: return@mapNotNull null
                val eInfo = e.objectOf("info")
                // The season number prefers the episode's own field, then the map key, then 0; a
                // missing episode_num gives 0 and sorts first; the container extension defaults to
                // "mkv".
                Episode(
                    id = epId,
                    season = (e.contentOf("season")?.toIntOrNull() ?: seasonKey.toIntOrNull() ?: 0),
                    number = e.contentOf("episode_num")?.toIntOrNull() ?: 0,
                    title = e.contentOf("title") ?: "",
                    containerExt = e.contentOf("container_extension") ?: "mkv",
                    image = eInfo?.contentOf("movie_image"),
                    plot = eInfo?.contentOf("plot"),
                    duration = eInfo?.contentOf("duration"),
                )
            }.sortedWith(EpisodeNumberComparator())
            // Seasons without valid episodes are left out; non-numeric keys all map to 0, so a
            // later such key replaces an earlier list.
            if (list.isNotEmpty()) seasons[seasonKey.toIntOrNull() ?: 0] = list
        }
        // The title falls back to "Serie"; the year comes from releaseDate or release_date, cut to
        // four characters.
        return ShowDetail(
            id = id,
            name = info.contentOf("name") ?: "Serie",
            cover = info.contentOf("cover"),
            backdrop = info["backdrop_path"].firstString(),
            plot = info.contentOf("plot"),
            genre = info.contentOf("genre"),
            cast = info.contentOf("cast"),
            director = info.contentOf("director"),
            year = (info.contentOf("releaseDate") ?: info.contentOf("release_date"))?.take(4),
            rating = info.contentOf("rating"),
            trailer = info.contentOf("youtube_trailer"),
            seasons = seasons,
        )
    }

    // ---------- URL's ----------

    fun movieUrl(id: String, ext: String) = "$base/movie/$creds/$id.$ext"
    /**
     * Movie and episode URLs differ only in the path prefix; ext is meant to be the detail's
     * container extension.
     */
    fun episodeUrl(id: String, ext: String) = "$base/series/$creds/$id.$ext"
    /**
     * Live streams are always requested as HLS playlists.
     */
    fun liveUrl(id: String) = "$base/live/$creds/$id.m3u8"

    /**
     * Catch-up (timeshift) HLS-URL. Xtream Codes-format:
     * `/timeshift/{user}/{pass}/{duur_min}/{yyyy-MM-dd:HH-mm}/{stream_id}.m3u8` met de
     * programma-start in tijdzone [zone].
     */
    fun catchupUrl(id: String, startEpochSec: Long, durationMin: Int, zone: ZoneId): String {
        // The same instant yields a different stamp per zone; epoch 0 gives 1970-01-01:00-00 in
        // UTC and 1970-01-01:01-00 in Europe/Amsterdam.
        val stamp = Instant.ofEpochSecond(startEpochSec).atZone(zone)
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm"))
        return "$base/timeshift/$creds/$durationMin/$stamp/$id.m3u8"
    }

    // ---------- interne helpers ----------

    /**
     * Voert een `player_api.php`-call uit en parseert de JSON op [Dispatchers.Default].
     */
    private suspend fun call(action: String?, params: Array<Pair<String, String>>): JsonElement {
        // HttpUrl's builder encodes each query value; action is omitted only by authenticate.
        // toHttpUrl throws IllegalArgumentException on an unparseable base.
        val url = "$base/player_api.php".toHttpUrl().newBuilder()
            .addQueryParameter("username", session.username)
            .addQueryParameter("password", session.password)
            .also { b -> action?.let { b.addQueryParameter("action", it) } }
            .apply { params.forEach { (k, v) -> addQueryParameter(k, v) } }
            .build()
        // HTTP error statuses already arrive here as XtreamException from awaitBody.
        val raw = http.newCall(Request.Builder().url(url).build()).awaitBody()
        // An empty body is treated as an error for every action, login included.
        if (raw.isBlank()) throw XtreamException("Lege reactie van de server")
        // A body that is not JSON becomes a readable XtreamException.
        val el: JsonElement = withContext(Dispatchers.Default) { parseRootJson(raw) }
        // Ook bij gewone acties kan de server een mislukte login (auth 0) melden.
        if (action != null && el is JsonObject && el.objectOf("user_info")?.contentOf("auth") == "0") {
            throw XtreamException("Inloggen mislukt: controleer je abonnement of log opnieuw in")
        }
        return el
    }

    /**
     * Vertaal ruwe netwerk-/parse-fouten naar een nette, NL-melding. App-eigen [XtreamException]s
     * (zoals de meldingen uit [call]) en annulering gaan ongewijzigd door.
     */
    fun friendly(e: Throwable): Throwable = when {
        // The same instance is returned, so cancellation still cancels the coroutine and messages
        // from call stay as written.
        e is XtreamException || e is CancellationException -> e
        // MalformedJsonException is ook een IOException, dus eerst.
        e is MalformedJsonException -> XtreamException("Onverwachte reactie van de server")
        e is UnknownHostException ->
            XtreamException("Server niet gevonden: controleer het adres en je internetverbinding")
        // Socket timeouts are InterruptedIOException subclasses, so they are matched before the
        // generic IOException.
        e is InterruptedIOException -> XtreamException("De server reageert niet (time-out)")
        // Both are socket-level IOExceptions, so they must precede the generic case.
        e is ConnectException || e is NoRouteToHostException ->
            XtreamException("Kan geen verbinding maken met de server")
        e is SSLException -> XtreamException("Beveiligde verbinding mislukt")
        // This catches every other IOException, for example an abruptly closed connection.
        e is IOException -> XtreamException("Netwerkfout: geen verbinding met de server")
        else -> e
    }

    /** Wacht op de body; annuleert het verzoek als de coroutine wordt geannuleerd. */
    private suspend fun Call.awaitBody(): String = suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { cancel() }
        // The callbacks run on OkHttp's dispatcher threads, and the continuation resumes from
        // there.
        enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A canceled call means the coroutine was already cancelled through
                // invokeOnCancellation, so it is not resumed again.
                if (!call.isCanceled()) cont.resumeWithException(friendly(e))
            }
            override fun onResponse(call: Call, response: Response) {
                response.use { r ->
                    if (!r.isSuccessful) {
                        cont.resumeWithException(
                            XtreamException(
                                when {
                                    r.code == 401 || r.code == 403 -> "Geen toegang: probeer opnieuw in te loggen"
                                    r.code in 500..599 -> "De server heeft een fout (${r.code})"
                                    else -> "De server gaf een fout (${r.code})"
                                },
                            ),
                        )
                        return
                    }
                    // The body is read in full inside use, so the response is closed afterwards.
                    cont.resume(r.body.string())
                }
            }
        })
    }

    /**
     * Objects, arrays and JSON null give null; text is trimmed, and an empty value or the literal
     * text "null" also gives null, while " 42 " gives "42".
     */
    private fun JsonObject.contentOf(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() && it != "null" }

    /**
     * Only an object counts; a string or array under the key gives null.
     */
    private fun JsonObject.objectOf(key: String): JsonObject? = this[key] as? JsonObject

    /** Eerste niet-lege string uit een array of losse waarde. */
    private fun JsonElement?.firstString(): String? = when (this) {
        is JsonArray -> firstNotNullOfOrNull { (it as? JsonPrimitive)?.contentOrNull?.takeIf(String::isNotBlank) }
        is JsonPrimitive -> contentOrNull?.takeIf(String::isNotBlank)
        else -> null
    }

    /**
     * Anything but an array gives an empty list.
     */
    private fun JsonElement.objects(): List<JsonObject> =
        (this as? JsonArray)?.mapNotNull { (it as? JsonObject) } ?: emptyList()

    companion object {
        // The interceptor below sends this on every request, overriding any other User-Agent
        // header.
        const val USER_AGENT = "Kijkdoos/1.0 (Desktop)"

        /** Deel één OkHttp-client (verbindingspool, threads) over alle instanties. */
        val http: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .callTimeout(150, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("User-Agent", USER_AGENT).build())
            }
            .build()

        // Lenient parsing accepts unquoted keys and strings that strict JSON would reject.
        internal val json: Json = Json { isLenient = true }

        /**
         * Zet een https-serveradres om naar http. Poort 443 en 8443 vallen weg, andere poorten blijven.
         */
        fun forceHttp(server: String): String {
            if (!server.startsWith("https://", ignoreCase = true)) return server
            // If parsing fails, only the scheme is swapped and the rest of the text is kept as is.
            val url = server.toHttpUrlOrNull() ?: return "http://" + server.substring(8)
            return buildString {
                append("http://").append(url.host)
                if (url.port != 443 && url.port != 8443) append(':').append(url.port)
            }
        }

        /** Normaliseer een serveradres: nette http/https-URL zonder trailing slash of pad. */
        fun normalizeServer(raw: String): String {
            // Surrounding whitespace and any number of trailing slashes are removed before
            // validation.
            val trimmed = raw.trim().trimEnd('/')
            if (trimmed.isEmpty()) throw XtreamException("Vul een serveradres in")
            val withScheme = when {
                // The scheme check ignores case; an address without one is assumed to be http.
                trimmed.startsWith("http://", true) || trimmed.startsWith("https://", true) -> trimmed
                else -> "http://$trimmed"
            }
            val url = withScheme.toHttpUrlOrNull()
                ?: throw XtreamException("Ongeldig serveradres")
            return buildString {
                append(url.scheme).append("://").append(url.host)
                if (url.port != HttpUrl.defaultPort(url.scheme)) append(':').append(url.port)
            }
        }
    }
}
