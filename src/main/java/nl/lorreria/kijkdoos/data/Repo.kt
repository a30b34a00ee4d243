/*
 * Central data layer that holds the logged-in session, the API client built from it,
 * preference-backed settings, and several caches of catalogue data: time-limited in-memory maps, a
 * DiskCache, and JSON files for the newest and UHD lists. init must run first, because prefs and
 * disk are lateinit and almost every call reads them. login and logout bump generation and wipe
 * the caches, and a load started under an older generation still returns its data but does not
 * store it. Category and tile lookups try memory, then disk, then the network; the Dutch channel
 * lists, newest items and UHD groups are built from those lookups. Favorites, recent channels and
 * continue-watching are Compose state lists, written back to their JSON files after every change.
 */
package nl.lorreria.kijkdoos.data

import androidx.compose.runtime.mutableStateListOf
import java.io.File
import java.time.DateTimeException
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Singleton repository: owns the session, the API client, app settings
 * and the in-memory and on-disk caches.
 */
object Repo {

    /**
     * Lists stay valid for 6 hours (6*60*60*1000 = 21,600,000 ms) and details for 1 hour
     * (3,600,000 ms). Both limits are compared against Timed.at in epoch milliseconds.
     */
    private const val LIST_TTL_MS = 6 * 60 * 60 * 1000L
    private const val DETAIL_TTL_MS = 60 * 60 * 1000L
    /**
     * Only read and written inside the per-type mutex in categories().
     */
    private val categoryCache = HashMap<ContentType, Timed<List<Category>>>()
    /**
     * Keyed by type name and category id joined with a slash, for example "LIVE/12".
     */
    private val tileCache = HashMap<String, Timed<List<Tile>>>()
    private lateinit var disk: DiskCache
    /**
     * The third constructor argument makes this LinkedHashMap access-ordered, so every get moves
     * an entry to the end. removeEldestEntry then evicts the least recently used entry once the
     * map holds more than 40. The synchronized wrapper serialises each single call.
     */
    private val detailCache = java.util.Collections.synchronizedMap(
        object : LinkedHashMap<String, Timed<Any>>(48, 0.75f, true) {
            override fun removeEldestEntry(e: Map.Entry<String, Timed<Any>>?) = size > 40
        }
    )

    /**
     * Runs the newest and UHD scans. SupervisorJob keeps one failed scan from cancelling the
     * others. Because the async job lives in this scope, a scan keeps running even if the
     * coroutine awaiting it is cancelled.
     */
    private val scope = kotlinx.coroutines.CoroutineScope(
        kotlinx.coroutines.SupervisorJob() + kotlinx.coroutines.Dispatchers.Default
    )

    /** Zender waarvan de gids wordt getoond (null = geen). */
    var guideChannel: Tile? = null
    /**
     * Used by dutchLiveLists with the current generation. Each pair holds a category and its
     * tiles, or null when that category failed to load.
     */
    private val dutchLoad = SharedLoad<List<Pair<Category, List<Tile>?>>>()
    /**
     * Full guide per stream id, with the fetch time in ms; fullEpg treats an entry younger than 10
     * minutes as fresh.
     */
    private val fullEpgCache = java.util.Collections.synchronizedMap(HashMap<String, FullEpgEntry>())

    // Datum in de titel: "15-06 | Voetbal: ..."
    private val eventName = Regex("""^\s*(\d{2})-(\d{2})\s*\|""")

    /**
     * One Mutex per ContentType. Concurrent categories() calls for the same type wait for a single
     * fetch, while calls for other types proceed.
     */
    private val categoryLocks = ContentType.entries.associateWith { Mutex() }

    /**
     * Assigned by init. Any setting getter or login that runs before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: Prefs

    /**
     * Only open and logout assign it, so it stays in step with client.
     */
    var session: Session? = null
        private set

    private var client: XtreamClient? = null

    // Verhoogd bij login/logout; lopende loads van daarvoor cachen niets meer.
    @Volatile
    private var generation = 0

    /** Channel list to zap through in the player. */
    var zapList: List<Tile> = emptyList()

    /**
     * Defaults to true when never set. restoreUrl reads it when it rebuilds stored URLs.
     */
    var forceHttp: Boolean
        get() = prefs.getBoolean("force_http", true)
        set(value) {
            prefs.putBoolean("force_http", value)
        }

    var showAdult: Boolean
        get() = prefs.getBoolean("show_adult", false)
        set(value) {
            prefs.putBoolean("show_adult", value)
        }

    var liveUhdOnly: Boolean
        get() = prefs.getBoolean("live_uhd_only", false)
        set(value) {
            prefs.putBoolean("live_uhd_only", value)
        }

    var resizeMode: Int
        get() = prefs.getInt("resize_mode", 0)
        set(value) {
            prefs.putInt("resize_mode", value)
        }

    /**
     * Clamped on both read and write, so a stored 150 reads as 100 and -5 reads as 0.
     */
    var volume: Int
        get() = prefs.getInt("volume", 100).coerceIn(0, 100)
        set(value) {
            prefs.putInt("volume", value.coerceIn(0, 100))
        }

    /**
     * Assigning null removes the key instead of storing a null value.
     */
    var lastWindow: String?
        get() = prefs.getString("last_window", null)
        set(value) {
            if (value == null) prefs.remove("last_window") else prefs.putString("last_window", value)
        }

    /**
     * The order matters. prefs and disk are created first because the loaders and open depend on
     * them. loadContinue comes after open because restoreUrl needs the session to rebuild URLs. If
     * the server, the user or a decryptable password is missing, no session is opened and stored
     * URLs keep their placeholders.
     */
    fun init() {
        prefs = Prefs(File(AppDirs.data, "prefs.json"))
        disk = DiskCache(AppDirs.cache)
        loadFavorites()
        loadRecent()
        val s = prefs.getString("server", null)
        val u = prefs.getString("user", null)
        val p = readPassword()
        if (s != null && u != null && p != null) {
            open(Session(s, u, p))
        }
        loadContinue()
    }

    private fun readPassword(): String? {
        val enc = prefs.getString("pass_enc", null)
        return enc?.let { SecureStore.decrypt(it) }
    }

    /**
     * If encryption throws, the old encrypted value is removed rather than kept, so the next init
     * opens no session and asks for a login.
     */
    private fun storePassword(plain: String) {
        val enc = try { SecureStore.encrypt(plain) } catch (_: Exception) { null }
        if (enc != null) prefs.putString("pass_enc", enc) else prefs.remove("pass_enc")
    }

    private fun open(s: Session) {
        session = s
        client = XtreamClient(s)
    }

    /**
     * Every network call goes through here. Any call before login or after logout therefore fails
     * with a readable XtreamException.
     */
    private fun api(): XtreamClient = client ?: throw XtreamException("Niet ingelogd")

    /** Returns account info on success, throws with a human message otherwise. */
    suspend fun login(server: String, user: String, pass: String): AccountInfo {
        if (user.isBlank() || pass.isBlank()) {
            throw XtreamException("Vul gebruikersnaam en wachtwoord in")
        }
        // The server is normalised and the user and password are trimmed before a throwaway client
        // is built. Nothing is stored until authenticate succeeds and the status is Active.
        val candidate = Session(XtreamClient.normalizeServer(server), user.trim(), pass.trim())
        val client = XtreamClient(candidate)
        val info = client.authenticate()
        // The server timezone is remembered even when the account turns out to be inactive.
        rememberZone(info)
        if (!info.status.equals("Active", true)) {
            throw XtreamException("Het abonnement is niet actief (status: ${info.status})")
        }
        // Andere gebruiker → andere favorieten. Bij de eerste login (nog geen
        // eigenaar) blijft alles staan.
        val previousOwner = prefs.getString("fav_owner", null)
        if (previousOwner != null && previousOwner != candidate.username) {
            favorites.clear()
            saveFavorites()
            recentChannels.clear()
            saveRecent()
            continueWatching.clear()
            saveContinue()
        }
        // Stored only after the Active check, so a failed login leaves the previous credentials in
        // place.
        prefs.putString("server", candidate.server)
        prefs.putString("user", candidate.username)
        prefs.putString("fav_owner", candidate.username)
        storePassword(candidate.password)
        // Bumping generation before clearing makes any load still running from the previous
        // session skip its cache writes.
        generation++
        for (t in ContentType.entries) { newestFile(t).delete(); uhdFile(t).delete() }
        clearCache()
        open(candidate)
        // Reloaded after open so that stored URLs are restored with the new session's server and
        // credentials.
        loadContinue()
        return info
    }

    fun logout() {
        // Removes the server, the user and both password keys. fav_owner is kept, so a later login
        // by a different user still clears the favorites, recent and continue lists.
        prefs.remove("server", "user", "pass", "pass_enc")
        session = null
        client = null
        generation++
        clearCache()
        for (t in ContentType.entries) { newestFile(t).delete(); uhdFile(t).delete() }
    }

    /**
     * Manual refresh: drops the in-memory and disk list caches, but the newest and UHD JSON files
     * stay.
     */
    fun refreshLists() = clearCache()

    private fun clearCache() {
        categoryCache.clear()
        tileCache.clear()
        detailCache.clear()
        fullEpgCache.clear()
        disk.clear()
        epgCache.clear()
    }

    /**
     * Each call authenticates again and updates the stored server timezone.
     */
    suspend fun account(): AccountInfo = api().authenticate().also(::rememberZone)

    /** Tijdzone van de server; Amsterdam als fallback. */
    fun getServerZone(): java.time.ZoneId = try {
        // An invalid stored zone id makes ZoneId.of throw, and the catch falls back to the same
        // default.
        java.time.ZoneId.of(prefs.getString("server_tz", null) ?: "Europe/Amsterdam")
    } catch (_: Exception) {
        java.time.ZoneId.of("Europe/Amsterdam")
    }

    private fun rememberZone(info: AccountInfo) {
        // A null or blank timezone leaves the previously stored value untouched.
        info.timezone?.takeIf { it.isNotBlank() }?.let { prefs.putString("server_tz", it) }
    }

    /** Zenderlijsten van alle Nederlandse live-categorieën, één keer per
     *  login geladen; null voor een lijst die niet geladen kon worden.
     *  Optioneel gesorteerd op categorie. */
    private suspend fun dutchLiveLists(
        order: Comparator<Category>? = null,
    ): List<List<Tile>?> {
        // Languages are derived from category names through categoryLanguage and languageName. A
        // category whose tiles throw is kept with null, so callers can tell "all failed" apart
        // from "no channels". Cancellation is rethrown so it is never recorded as a failure.
        val all = dutchLoad.get(generation) {
            categories(ContentType.LIVE)
                .filter { categoryLanguage(it.name)?.let(::languageName) == "Nederlands" }
                .map { cat ->
                    cat to try {
                        tiles(ContentType.LIVE, cat.id)
                    } catch (e: kotlinx.coroutines.CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        null
                    }
                }
        }
        // Sorting runs on every call over the shared result, so one load serves both sorted and
        // unsorted callers. sortedWith is stable, so equal categories keep their load order.
        val lists = (if (order != null) all.sortedWith(DutchLiveListsComparator(order)) else all)
        return lists.map { it.second }
    }

    /** Zenders die oude programma's bewaren. */
    suspend fun archiveChannels(): List<Tile> =
        dutchLiveLists(compareBy<Category> { categoryRank(it.name) })
            .flatMap { it ?: emptyList() }
            .filter { it.archiveDays > 0 }
            .distinctBy { it.epgId ?: it.id }

    /** Alle 4K/UHD-zenders uit alle lijsten. */
    suspend fun uhdChannels(): List<Tile> {
        // Throws only when there is at least one Dutch category and every one of them failed. No
        // Dutch categories at all gives an empty list.
        val lists = dutchLiveLists()
        if (lists.isNotEmpty() && lists.all { it == null })
            throw XtreamException("Zenders laden mislukt")
        return lists.flatMap { it ?: emptyList() }
            .filter { videoQuality(it.name)?.isUhd == true }
            .distinctBy { it.id }  // dezelfde zender kan in meerdere lijsten staan
    }

    /** De live-zender die dit kanaal terugspeelt (dezelfde zender, of anders
     *  dezelfde EPG-id); null als er geen archief is. */
    suspend fun archiveChannelFor(tile: Tile): Tile? {
        // A channel with its own archive is its own replay source. Otherwise channels are matched
        // on EPG id ignoring case; a blank or missing id gives null.
        if (tile.archiveDays > 0) return tile
        val epg = tile.epgId?.takeIf { it.isNotBlank() } ?: return null
        return archiveChannels().firstOrNull { it.epgId.equals(epg, true) }
    }

    private class FullEpgEntry(val entries: List<EpgEntry>, val fetchedAt: Long)

    /** Volledige programmagids, 10 minuten gecachet. */
    suspend fun fullEpg(streamId: String): List<EpgEntry> {
        val now = System.currentTimeMillis()
        fullEpgCache[streamId]
            ?.takeIf { now - it.fetchedAt < 10 * 60 * 1000 }
            ?.let { return it.entries }
        /**
         * Only non-empty guides are cached, so an empty answer is fetched again on every call.
         */
        return api().fullEpg(streamId).also { list ->
            if (list.isNotEmpty()) fullEpgCache[streamId] = FullEpgEntry(list, now)
        }
    }

    /** Replay-URL voor een programma uit het archief. */
    fun catchupUrl(channel: Tile, program: EpgEntry): String {
        // Duration in whole minutes, rounded up: start 1000 and end 1061 seconds give (61+59)/60 =
        // 2. A zero or negative length becomes 1.
        val duration = ((program.end - program.start + 59) / 60).toInt().coerceAtLeast(1)
        return api().catchupUrl(channel.id, program.start, duration, getServerZone())
    }

    /** Wacht tot er een verbinding vrij is: true als er een vrij is (of de
     *  status onbekend blijft), false als de deadline verstreken is. */
    suspend fun awaitFreeConnection(maxWaitMs: Long): Boolean {
        // Milliseconds come from nanoTime, a monotonic clock, so changes to the wall clock do not
        // move the deadline.
        val deadline = System.nanoTime() / 1_000_000 + maxWaitMs
        while (true) {
            // An account() call slower than 4 s leaves the status unknown, and the method returns
            // true. An exception thrown by account() propagates to the caller.
            val info = withTimeoutOrNull(4_000) { account() } ?: return true
            if (!info.allConnectionsBusy) return true
            if (System.nanoTime() / 1_000_000 >= deadline) return false
            // Polls every 2 s. With maxWaitMs 5000, checks run at roughly 0, 2 and 4 s plus
            // request time, and false is returned at the first check after 5 s.
            delay(2_000)
        }
    }

    suspend fun categories(type: ContentType): List<Category> {
        return categoryLocks.getValue(type).withLock {
            val cached = categoryCache[type]
            if (cached != null) {
                if (System.currentTimeMillis() - cached.at < LIST_TTL_MS) return cached.value
                categoryCache.remove(type) // verlopen: van schijf verversen
            }
            // Captured before any slow step, so a login or logout during the fetch can be detected
            // afterwards.
            val gen = generation
            val diskKey = "cat_" + type.name
            disk.readCategories(diskKey)?.takeIf { it.isNotEmpty() }?.let {
                // at is the file's modification time, so the entry's age counts from when the file
                // was written, not from when it was read.
                categoryCache[type] = Timed(it, disk.modifiedAt(diskKey))
                return it
            }
            val fresh = api().categories(type)
            // Leeg antwoord nooit cachen.
            if (fresh.isEmpty()) throw XtreamException("Geen categorieën ontvangen van de server")
            // Na een login/logout tijdens het laden niet opslaan, wel teruggeven.
            if (gen != generation) return fresh
            categoryCache[type] = Timed(fresh, System.currentTimeMillis())
            disk.writeCategories(diskKey, fresh)
            fresh
        }
    }

    suspend fun tiles(type: ContentType, categoryId: String): List<Tile> {
        // The memory key uses a slash; the disk key uses a "t2_" prefix and underscores. Both
        // contain the type and the category id.
        val key = "${type.name}/$categoryId"
        val cached = tileCache[key]
        if (cached != null) {
            if (System.currentTimeMillis() - cached.at < LIST_TTL_MS) return cached.value
            tileCache.remove(key) // verlopen: hieronder van schijf verversen
        }
        val gen = generation
        val diskKey = "t2_${type.name}_$categoryId"
        disk.readTiles(diskKey)?.takeIf { it.isNotEmpty() }?.let {
            tileCache[key] = Timed(it, disk.modifiedAt(diskKey))
            return it
        }
        // Movies and series are sorted newest-added first. Live channels keep the server's order.
        val fresh = when (type) {
            ContentType.MOVIES -> api().movies(categoryId).sortedWith(TileAddedDescending())
            ContentType.SERIES -> api().shows(categoryId).sortedWith(TileAddedDescending())
            ContentType.LIVE -> api().channels(categoryId)
        }
        // Empty results are returned but never cached, so the next call goes to the network again.
        if (fresh.isNotEmpty() && gen == generation) {
            tileCache[key] = Timed(fresh, System.currentTimeMillis())
            disk.writeTiles(diskKey, fresh)
        }
        return fresh
    }

    /** Every Dutch live channel in one list. Event lineups follow after the
     *  plain channels, sorted by date; events older than yesterday are dropped. */
    suspend fun allDutchChannels(): List<Tile> {
        // Same failure rule as uhdChannels.
        val lists = dutchLiveLists()
        if (lists.isNotEmpty() && lists.all { it == null })
            throw XtreamException("Zenders laden mislukt")
        // Duplicates by id across categories are dropped, keeping the first one seen. The list is
        // then sorted by lowercased name before the split, so plain channels come out
        // alphabetical.
        val all = lists.filterNotNull().flatten().distinctBy { it.id }
            .sortedWith(AllDutchChannelsComparator())
        // A name counts as an event only when its DD-MM prefix forms a real date. A title like
        // "31-02 | ..." makes eventDate return null, so it stays among the plain channels.
        val (channels, events) = all.partition { eventDate(it.name) == null }
        // Events van gisteren blijven nog staan.
        val cutoff = java.time.LocalDate.now().minusDays(1)
        // Events dated before yesterday are removed. With today 15-06, an event titled 13-06 is
        // dropped and one titled 14-06 stays.
        val eventsByDate = events
            .map { it to eventDate(it.name)!! }
            .filter { !it.second.isBefore(cutoff) }
            // Oplopend op datum; binnen een dag op naam, zodat twee
            // banen van hetzelfde duel naast elkaar staan.
            .sortedWith(compareBy({ it.second }, { it.first.name.lowercase() }))
        return channels + eventsByDate.map { it.first }
    }

    /** Event date found in "DD-MM |" title patterns; null when absent. */
    private fun eventDate(name: String): java.time.LocalDate? {
        // Only a date at the very start is matched. Group 1 is the day and group 2 the month,
        // which is why MonthDay.of gets group 2 first.
        val m = eventName.find(name) ?: return null
        val today = java.time.LocalDate.now()
        return try {
            // MonthDay.of throws DateTimeException for values such as 31-02 or 13-01, and the
            // catch turns that into null.
            val md = java.time.MonthDay.of(m.groupValues[2].toInt(), m.groupValues[1].toInt())
            // Jaar ontbreekt in de lijst: het dichtstbijzijnde jaar bij vandaag
            // (jaarwissel: 01-01 vandaag vindt eind december correct in het verleden).
            ((today.year - 1)..(today.year + 1)).map { md.atYear(it) }.minBy {
                // Candidates are last year, this year and next year, and the one nearest to today
                // wins. On 2 January a title 30-12 is 3 days away in last year, so it lands in the
                // past rather than nearly a year ahead.
                kotlin.math.abs(java.time.temporal.ChronoUnit.DAYS.between(today, it))
            }
        } catch (_: DateTimeException) {
            null
        }
    }

    /**
     * Detail keys are prefixed with M: or S:, so a movie and a show with the same id never
     * collide.
     */
    suspend fun movieDetail(id: String): MovieDetail {
        (cachedDetail("M:$id") as? MovieDetail)?.let { return it }
        return api().movieDetail(id).also {
            // Alleen cachen wat echt informatie bevat.
            if (it.poster != null || it.plot != null || it.genre != null)
                detailCache["M:$id"] = Timed(it, System.currentTimeMillis())
        }
    }

    suspend fun showDetail(id: String): ShowDetail {
        (cachedDetail("S:$id") as? ShowDetail)?.let { return it }
        return api().showDetail(id).also {
            // A show is cached only when it has seasons plus a cover or a plot. Anything thinner
            // is returned but fetched again next time.
            if (it.seasons.isNotEmpty() && (it.cover != null || it.plot != null))
                detailCache["S:$id"] = Timed(it, System.currentTimeMillis())
        }
    }

    /**
     * Expired entries are removed when they are read. Because the map is access-ordered, a hit
     * also marks the entry as recently used.
     */
    private fun cachedDetail(key: String): Any? {
        val entry = detailCache[key] ?: return null
        if (System.currentTimeMillis() - entry.at < DETAIL_TTL_MS) return entry.value
        detailCache.remove(key)
        return null
    }

    /**
     * URLs come from the current client, so these throw before login.
     */
    fun movieUrl(id: String, ext: String) = api().movieUrl(id, ext)
    fun episodeUrl(id: String, ext: String) = api().episodeUrl(id, ext)
    fun liveUrl(id: String) = api().liveUrl(id)

    /** Wat nu speelt; savePosition werkt hiermee "verder kijken" bij. */
    @Volatile
    var nowPlaying: WatchEntry? = null

    /** Video's die we net aan 't kijken waren (max 20, meest recent eerst). */
    val continueWatching = mutableStateListOf<WatchEntry>()

    private fun continueFile() = File(AppDirs.data, "continue_watching.json")

    /**
     * Entries with an unknown type are skipped. Any other read or parse error moves the file aside
     * through quarantine and leaves the list empty.
     */
    private fun loadContinue() {
        continueWatching.clear()
        try {
            val f = continueFile()
            if (!f.exists()) return
            JsonUtil.objects(JsonUtil.parse(f.readText())).forEach { o ->
                ContentType.entries.firstOrNull { it.name == JsonUtil.str(o, "type") }
                    ?.let { type -> continueWatching += WatchEntry(
                        key = JsonUtil.req(o, "key"), type = type, contentId = JsonUtil.req(o, "id"),
                        title = JsonUtil.req(o, "title"), image = JsonUtil.str(o, "image"),
                        url = restoreUrl(JsonUtil.req(o, "url")),
                        position = JsonUtil.long(o, "pos"), duration = JsonUtil.long(o, "dur"),
                        updatedAt = JsonUtil.long(o, "at"),
                    ) }
            }
        } catch (_: Exception) {
            JsonUtil.quarantine(continueFile()); continueWatching.clear()
        }
    }

    private fun saveContinue() {
        // URLs are written through redactUrl, so with a session active the server and credentials
        // are stored as placeholders. restoreUrl reverses this in loadContinue.
        writeFile(continueFile(), JsonArray(continueWatching.map { e ->
            JsonObject(mapOf(
                "key" to JsonPrimitive(e.key),
                "type" to JsonPrimitive(e.type.name),
                "id" to JsonPrimitive(e.contentId),
                "title" to JsonPrimitive(e.title),
                "image" to JsonPrimitive(e.image ?: ""),
                "url" to JsonPrimitive(redactUrl(e.url)),
                "pos" to JsonPrimitive(e.position),
                "dur" to JsonPrimitive(e.duration),
                "at" to JsonPrimitive(e.updatedAt),
            ))
        }).toString())
    }

    /** Schrijffouten worden genegeerd. */
    private fun writeFile(f: File, text: String) {
        try { JsonUtil.atomicWrite(f, text) } catch (_: Exception) {}
    }

    /**
     * The file is rewritten only when an entry was actually removed.
     */
    fun removeContinue(key: String) {
        if (continueWatching.removeAll { it.key == key }) saveContinue()
    }

    /** Called from savePosition. */
    private fun updateContinue(url: String, position: Long, duration: Long, finished: Boolean) {
        // Only the entry currently playing is updated, and only when its URL matches; positions
        // reported for any other URL are ignored.
        val now = nowPlaying?.takeIf { it.url == url } ?: return
        if (finished) { removeContinue(now.key); return }
        // Positions are in ms. Below 10 s the entry is neither added nor moved, but a finished
        // item is still removed above.
        if (position < 10_000) return
        // Removing and then inserting at index 0 moves an existing entry to the front instead of
        // duplicating it.
        continueWatching.removeAll { it.key == now.key }
        continueWatching.add(
            0,
            now.copy(position = position, duration = duration.coerceAtLeast(0), updatedAt = System.currentTimeMillis()),
        )
        // Trims from the end, so when 20 entries exist, adding a new one drops the oldest.
        while (continueWatching.size > 20) continueWatching.removeAt(continueWatching.lastIndex)
        saveContinue()
    }

    /** Recent opgespeelde live-zenders (max 15). */
    val recentChannels = mutableStateListOf<Tile>()

    private fun recentFile() = File(AppDirs.data, "recent_channels.json")

    private fun loadRecent() {
        recentChannels.clear()
        try {
            val f = recentFile()
            if (!f.exists()) return
            // Only the id, name, image and EPG id survive a round trip through this file.
            JsonUtil.objects(JsonUtil.parse(f.readText())).forEach { o ->
                recentChannels += Tile(JsonUtil.req(o, "id"), JsonUtil.req(o, "name"), JsonUtil.str(o, "image"), null, epgId = JsonUtil.str(o, "epg"))
            }
        } catch (_: Exception) {
            JsonUtil.quarantine(recentFile()); recentChannels.clear()
        }
    }

    private fun saveRecent() {
        writeFile(recentFile(), JsonArray(recentChannels.map { c ->
            JsonObject(mapOf(
                "id" to JsonPrimitive(c.id),
                "name" to JsonPrimitive(c.name),
                "image" to JsonPrimitive(c.image ?: ""),
                "epg" to JsonPrimitive(c.epgId ?: ""),
            ))
        }).toString())
    }

    /** Noteer dat [tile] net live opgespeeld is (vooraan, max 15). */
    fun noteChannelPlayed(tile: Tile) {
        // Same front-insert pattern as continueWatching, capped at 15; a replayed channel moves to
        // the front.
        recentChannels.removeAll { it.id == tile.id }
        recentChannels.add(0, tile)
        while (recentChannels.size > 15) recentChannels.removeAt(recentChannels.lastIndex)
        saveRecent()
    }

    val favorites = mutableStateListOf<Favorite>()

    private fun favoritesFile() = File(AppDirs.data, "favorites.json")

    private fun loadFavorites() {
        favorites.clear()
        try {
            val f = favoritesFile()
            if (!f.exists()) return
            for (o in JsonUtil.objects(JsonUtil.parse(f.readText()))) {
                // Entries with an unknown type are skipped and the rest are kept. Any exception
                // quarantines the whole file.
                val type = ContentType.entries.firstOrNull { it.name == JsonUtil.str(o, "type") } ?: continue
                favorites.add(Favorite(
                    type, JsonUtil.req(o, "id"), JsonUtil.req(o, "name"),
                    JsonUtil.str(o, "image"), JsonUtil.str(o, "rating"),
                    JsonUtil.str(o, "epg"),
                ))
            }
        } catch (_: Exception) { JsonUtil.quarantine(favoritesFile()); favorites.clear() }
    }

    private fun saveFavorites() {
        writeFile(favoritesFile(), JsonArray(favorites.map { fav ->
            JsonObject(mapOf(
                "type" to JsonPrimitive(fav.type.name),
                "id" to JsonPrimitive(fav.id),
                "name" to JsonPrimitive(fav.name),
                "image" to JsonPrimitive(fav.image ?: ""),
                "rating" to JsonPrimitive(fav.rating ?: ""),
                "epg" to JsonPrimitive(fav.epgId ?: ""),
            ))
        }).toString())
    }

    /**
     * Favorites match on type plus id, so the same id can be a favorite under two types.
     */
    fun isFavorite(type: ContentType, id: String) = favorites.any { it.type == type && it.id == id }

    /** Returns true when [tile] is now a favorite. */
    fun toggleFavorite(type: ContentType, tile: Tile): Boolean {
        val existing = favorites.indexOfFirst { it.type == type && it.id == tile.id }
        val now = if (existing >= 0) {
            favorites.removeAt(existing); false
        } else {
            // New favorites go to the front. The Favorite copies the tile's name, image, rating
            // and EPG id as they are at this moment.
            favorites.add(0, Favorite(type, tile.id, tile.name, tile.image, tile.rating, tile.epgId))
            true
        }
        saveFavorites()
        return now
    }

    /**
     * at is in epoch milliseconds.
     */
    private class Timed<T>(val value: T, val at: Long)
    /**
     * Times here are in epoch seconds. ttl defaults to 600 s; failed calls store 30.
     */
    private class EpgCacheEntry(val entries: List<EpgEntry>, val fetchedAt: Long, val ttl: Long = 600)

    private val epgCache = HashMap<String, EpgCacheEntry>()
    /**
     * At most four shortEpg requests run at once; further callers suspend until a permit is
     * released.
     */
    private val epgGate = Semaphore(4)

    /** Short EPG for a live tile. Werpt nooit: een mislukte call geeft een
     *  lege gids met 30 seconden cooldown. */
    suspend fun epg(streamId: String): List<EpgEntry> {
        /**
         * Seconds, so it can be compared with EpgEntry.end and fetchedAt.
         */
        val now = System.currentTimeMillis() / 1000
        epgCache[streamId]?.let { c ->
            if (now - c.fetchedAt < c.ttl &&
                (c.entries.isEmpty() || c.entries.any { it.end > now }))
                return c.entries
        }
        return epgGate.withPermit {
            val (result, ttl) = try {
                api().shortEpg(streamId) to 600L
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e // annulering doorgeven, niets opslaan
            } catch (_: Exception) {
                emptyList<EpgEntry>() to 30L // mislukt ≠ geen gids
            }
            // Stamped with the time taken before waiting for a permit.
            epgCache[streamId] = EpgCacheEntry(result, now, ttl)
            result
        }
    }

    /**
     * Returns false unconditionally, so the metered branch in newestLocked never applies.
     */
    fun isMetered(): Boolean = false

    /**
     * 250 candidates are requested from api().newestTiles and 30 are kept. Cache files stay fresh for
     * 86,400 s, which is 24 h.
     */
    private const val NEWEST_CANDIDATES = 250
    private const val NEWEST_SHOWN = 30
    internal const val NEWEST_TTL_SECONDS = 86400L
    /**
     * A file whose "v" field differs from its version constant reads as null and is rebuilt by the
     * next scan.
     */
    private const val NEWEST_CACHE_VERSION = 2
    private const val UHD_CACHE_VERSION = 2

    /**
     * Serialises newest scans and UHD reads, so the two JSON files written by scanFullList are
     * never read half-built by another caller here.
     */
    internal val newestLock = Mutex()

    private fun newestFile(type: ContentType) =
        File(AppDirs.data, "newest_${type.name}.json")

    private fun readNewest(type: ContentType): Pair<Long, List<Tile>>? =
        try {
            val f = newestFile(type)
            val o = if (f.exists()) JsonUtil.parse(f.readText()) as? JsonObject else null
            // A missing file, a non-object root, a version mismatch or any parse error all give
            // null.
            if (o == null || JsonUtil.int(o, "v") != NEWEST_CACHE_VERSION) null
            else JsonUtil.long(o, "time") to JsonUtil.objects(o["items"] as JsonArray)
                .map { Tile(JsonUtil.req(it, "id"), JsonUtil.req(it, "name"), JsonUtil.str(it, "image"), JsonUtil.str(it, "rating"), JsonUtil.long(it, "added")) }
        } catch (_: Exception) {
            null
        }

    private fun writeNewest(type: ContentType, items: List<Tile>) {
        val arr = JsonArray(items.map {
            JsonObject(mapOf(
                "id" to JsonPrimitive(it.id), "name" to JsonPrimitive(it.name),
                "image" to JsonPrimitive(it.image ?: ""), "rating" to JsonPrimitive(it.rating ?: ""),
                "added" to JsonPrimitive(it.added)))
        })
        // time is stored in epoch seconds and compared against NEWEST_TTL_SECONDS.
        writeFile(newestFile(type), JsonObject(mapOf(
            "v" to JsonPrimitive(NEWEST_CACHE_VERSION),
            "time" to JsonPrimitive(System.currentTimeMillis() / 1000),
            "items" to arr)).toString())
    }

    /** Newest items across the whole catalogue of a type (movies/series only).
     *  Runs in [scope] behind [newestLock]; [force] skips a fresh cache. */
    suspend fun newest(type: ContentType, force: Boolean = false): List<Tile> {
        if (type == ContentType.LIVE) return emptyList()
        // LIVE has no newest list. The scan runs in scope, so cancelling the caller does not stop
        // it, and its result is still written to the file.
        return scope.async { fetchNewest(type, force) }.await()
    }

    internal suspend fun newestLocked(type: ContentType, force: Boolean): List<Tile> {
        return newestLock.withLock {
            val cached = readNewest(type)
            // Age in seconds. With time 1000 and now 90,000, the age is 89,000, which exceeds
            // 86,400, so the cache is stale.
            val cachedAge = cached?.let { System.currentTimeMillis() / 1000 - it.first }
            val cachedFresh = cachedAge != null && cachedAge < NEWEST_TTL_SECONDS
            // Zonder [force] volstaat een verse cache (of een metered netwerk).
            if (!force && (cachedFresh || isMetered()))
                return cached?.second ?: emptyList()
            // Without force, a failed scan falls back to the old cache even when it is stale. When
            // there is no cache at all, the error propagates.
            try {
                scanFullList(type)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                // Bij vernieuwen de fout doorgeven; anders de oude cache houden.
                if (force) throw e
                cached?.second ?: throw e
            }
        }
    }

    internal suspend fun scanFullList(type: ContentType): List<Tile> {
        // Captured before loading categories, so a session change at any point during the scan is
        // caught.
        val gen = generation
        val cats = categories(type)
        // Alleen categorieën met rang ≤ 2, zonder volwassen of ongewenste
        // categorieën, tellen mee voor "Nieuw".
        val keep = cats.filter { categoryRank(it.name) <= 2
                                  && !isAdultCategory(it.name)
                                  && !isUnwantedForNewest(it.name) }
                         .map { it.id }
                         .toSet()
        // UHD categories are picked by the video quality in the category name, independently of
        // the keep filter.
        val uhdCategoryIds = cats.filter { videoQuality(it.name)?.isUhd == true }
            .map { it.id }.toSet()
        // Verzamelt tijdens de scan de UHD-titels uit de UHD-categorieën.
        val uhd = UhdCollector(uhdCategoryIds)
        // Only titles from last calendar year onward are asked for.
        val minYear = Calendar.getInstance().get(Calendar.YEAR) - 1
        // The callback sees every scanned tile with its category id, so the UHD list is built in
        // the same pass as the newest list.
        val items = withContext(Dispatchers.IO) {
            api().newestTiles(type, NEWEST_CANDIDATES, UhdCollectorAdder(uhd), keep, minYear)
        }

        // titleKey collapses variants of the same title. The first one seen is kept, and at most
        // 30 remain.
        val result = items.distinctBy { titleKey(it.name) } // One title per movie/series.
            .take(NEWEST_SHOWN)

        // Na een login/logout tijdens het laden niets cachen.
        if (gen != generation) return emptyList()

        // Throwing on an empty result lets newestLocked keep the older cache when force is not
        // set.
        if (result.isEmpty()) throw XtreamException("Geen titels ontvangen van de server")
        writeNewest(type, result)
        // The UHD file is refreshed only by this scan, so it ages together with the newest file.
        writeUhd(type, uhd.result())
        return result
    }

    /** Synthetische categorie-id voor een specifieke UHD-kwaliteit. */
    fun uhdCategory(quality: VideoQuality): String = "uhd:${quality.name}"
    /**
     * Generic id covering all qualities; uhdCategory builds "uhd:" plus a quality name.
     */
    const val UHD_CATEGORY = "uhd"
    /** Matcht de generieke id én elke per-kwaliteit id. */
    fun isUhdCategory(categoryId: String): Boolean =
        categoryId == UHD_CATEGORY || categoryId.startsWith("uhd:")

    /** Tiles voor een gewone categorie, of de gegroepeerde UHD-voorraad
     *  (films per taal, live per kwaliteit). Optioneel gefilterd op
     *  een specifieke UHD-kwaliteit. */
    suspend fun tileGroups(type: ContentType, categoryId: String): List<TileGroup> {
        // A non-UHD id yields a single unnamed group with the category's tiles.
        if (!isUhdCategory(categoryId)) return listOf(TileGroup(null, tiles(type, categoryId)))
        // A quality name after the colon that matches no VideoQuality gives null, which shows all
        // qualities, just like the generic id.
        val only = when {
            categoryId == UHD_CATEGORY -> null // generieke id: alle kwaliteiten
            else -> categoryId.substringAfter(':', "").takeIf { it.isNotEmpty() }
                ?.let { n -> VideoQuality.entries.firstOrNull { it.name == n } }
        }
        return when (type) {
            // For movies and series, only is ignored: all UHD titles are grouped by language.
            ContentType.MOVIES, ContentType.SERIES -> uhdTitles(type)
            // Live channels are grouped by quality, highest ordinal first, and each group is
            // titled with the quality label. The !! cannot fail because uhdChannels kept only
            // names that have a UHD quality.
            ContentType.LIVE ->
                uhdChannels().groupBy { videoQuality(it.name)!! }
                    .filterKeys { only == null || it == only }
                    .toSortedMap(VideoQualityDescendingComparator())
                    .map { (q, t) -> TileGroup("${q.label}-zenders", t) }
        }
    }

    private fun uhdFile(type: ContentType) = File(AppDirs.data, "uhd_${type.name}.json")

    /**
     * Same validation as readNewest; an entry's "cat" holds the category id the title was found
     * in.
     */
    internal fun readUhd(type: ContentType): Pair<Long, List<UhdTitle>>? =
        try {
            val f = uhdFile(type)
            val o = if (f.exists()) JsonUtil.parse(f.readText()) as? JsonObject else null
            if (o == null || JsonUtil.int(o, "v") != UHD_CACHE_VERSION) null
            else JsonUtil.long(o, "time") to JsonUtil.objects(o["items"] as JsonArray).map {
                UhdTitle(Tile(JsonUtil.req(it, "id"), JsonUtil.req(it, "name"), JsonUtil.str(it, "image"),
                    JsonUtil.str(it, "rating"), JsonUtil.long(it, "added")), JsonUtil.str(it, "cat"))
            }
        } catch (_: Exception) {
            null
        }

    private fun writeUhd(type: ContentType, items: List<UhdTitle>) {
        val arr = JsonArray(items.map {
            JsonObject(mapOf(
                "id" to JsonPrimitive(it.tile.id), "name" to JsonPrimitive(it.tile.name),
                "image" to JsonPrimitive(it.tile.image ?: ""), "rating" to JsonPrimitive(it.tile.rating ?: ""),
                "added" to JsonPrimitive(it.tile.added), "cat" to JsonPrimitive(it.category ?: "")))
        })
        writeFile(uhdFile(type), JsonObject(mapOf(
            "v" to JsonPrimitive(UHD_CACHE_VERSION), "time" to JsonPrimitive(System.currentTimeMillis() / 1000),
            "items" to arr)).toString())
    }

    suspend fun uhdTitles(type: ContentType): List<TileGroup> {
        return when (type) {
            // LIVE goes back through tileGroups with the generic id.
            ContentType.LIVE -> tileGroups(type, UHD_CATEGORY)
            ContentType.MOVIES, ContentType.SERIES -> {
                // Reads under newestLock through uhdTitlesItems: a UHD file younger than 24 h is
                // used as is, else a full scan rewrites it; a failed scan falls back to the old file.
                val uhd = scope.async { uhdTitlesItems(type) }.await()
                // Maps category ids to names for the adult check and the language. A title whose
                // category is unknown passes the adult filter.
                val names = categories(type).associate { it.id to it.name }
                uhd.filter { showAdult || (names[it.category]?.let { n -> !isAdultCategory(n) } ?: true) }
                    .sortedWith(UhdTitlesAddedDescendingComparator())
                    .groupBy { names[it.category]?.let(::categoryLanguage)?.let(::languageName) ?: "Overig" }
                    .entries
                    .sortedWith(compareBy({ val order = listOf("Nederlands", "Vlaams", "Engels", "Internationaal")
                        // Groups are ordered Nederlands, Vlaams, Engels, Internationaal; every
                        // other group, "Overig" included, follows by size descending. So "Overig"
                        // with 12 titles comes before another language with 5.
                        val index = order.indexOf(it.key); if (index < 0) order.size else index }, { -it.value.size }))
                    // Per titel maar één tegel, ook over kwaliteiten heen.
                    .map { (language, tiles) -> TileGroup(language, tiles.map { it.tile }.distinctBy { it.id }.distinctBy { qualityFreeKey(it.name) }) }
            }
        }
    }

    /**
     * The key is "pos_" plus the hashCode of the redacted URL after its first slash. With a
     * session active, the key therefore does not depend on the server address or the credentials.
     */
    private fun posKey(url: String) = "pos_" + redactUrl(url).substringAfter("/", url).hashCode()
    /**
     * The older key hashes the raw URL. It is still read as a fallback and removed when an item
     * finishes.
     */
    private fun legacyPosKey(url: String) = "pos_" + url.substringAfter("/", url).hashCode()

    fun savedPosition(url: String): Long {
        // The -1 default tells "not stored" apart from a stored position of 0.
        val stored = prefs.getLong(posKey(url), -1L)
        if (stored >= 0) return stored
        // Fall back to the legacy key.
        return prefs.getLong(legacyPosKey(url), 0L)
    }

    private fun redactUrl(url: String): String {
        val s = session ?: return url
        val r = url.replace("/${s.username}/${s.password}/", "/{u}/{p}/")
        val cut = r.indexOf("/movie/").takeIf { it >= 0 }
            ?: r.indexOf("/series/").takeIf { it >= 0 }
            ?: r.indexOf("/timeshift/").takeIf { it >= 0 }   // replay/catchup
            ?: r.indexOf("/live/")
        return if (cut > 0) "{s}" + r.substring(cut) else r
    }

    /**
     * Inverse of redactUrl using the current session. With forceHttp set, the server first goes
     * through XtreamClient.forceHttp; without a session, the placeholders stay in place.
     */
    private fun restoreUrl(stored: String): String {
        val s = session ?: return stored
        val base = if (forceHttp) XtreamClient.forceHttp(s.server) else s.server
        return stored
            .replace("{s}", base)
            .replace("/{u}/{p}/", "/${s.username}/${s.password}/")
    }

    fun savePosition(url: String, position: Long, duration: Long) {
        // Finished means past 95%. With duration 100,000 ms, position 95,001 counts as finished
        // and 95,000 does not. An unknown duration of 0 never counts as finished.
        val finished = duration > 0 && position > duration * 95 / 100
        if (finished) prefs.remove(posKey(url), legacyPosKey(url))
        else if (position >= 10_000) prefs.putLong(posKey(url), position)
        // Runs even when the position is not stored, so continue-watching gets the finished
        // removal and its own 10 s rule.
        updateContinue(url, position, duration, finished)
    }
}

// Picks the current and upcoming programme from an EPG list.
/** The entry airing at [nowSec] and the first entry starting after it. */
fun nowAndNext(entries: List<EpgEntry>, nowSec: Long): Pair<EpgEntry?, EpgEntry?> {
    val current = entries.firstOrNull { it.start <= nowSec && nowSec < it.end }
    // If one programme airs until 1,800, the next must start at or after 1,800.
    val next = entries.firstOrNull { it.start >= (current?.end ?: nowSec) && it.start > nowSec }
    return current to next
}
