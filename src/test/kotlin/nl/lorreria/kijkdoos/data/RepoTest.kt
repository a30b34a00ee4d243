package nl.lorreria.kijkdoos.data

import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach

/** The data jobs through Repo, as the screens call them, against the TV-service stand-in. */
class RepoTest {
    /**
     * The epoch time in seconds, the unit that EPG start and end values use here.
     */
    private val now get() = System.currentTimeMillis() / 1000

    /**
     * The trailing Unit makes runBlocking return Unit, so JUnit sees a void method.
     */
    @BeforeEach
    fun loggedIn() = runBlocking {
        TvService.freshRepo()
        Repo.login("127.0.0.1:${tv.port}", "kijker", "geheim")
        Unit
    }

    @Test
    fun `login keeps the session across a restart and refuses a wrong password and an inactive account`() = runBlocking {
        val info = Repo.account()
        assertEquals("Active", info.status)
        assertEquals(2, info.maxConnections)
        assertFalse(info.allConnectionsBusy)
        // After a restart the stored session must equal what login was given.
        Repo.init()
        assertEquals(Session(tv.server, "kijker", "geheim"), Repo.session)

        // A wrong password and an inactive account both fail with a Dutch message, and neither
        // failed login replaces the session that is active.
        val wrong = assertFailsWith<XtreamException> { Repo.login(tv.server, "kijker", "fout") }
        assertContains(wrong.message!!, "wachtwoord")
        val inactive = assertFailsWith<XtreamException> { Repo.login(tv.server, "gestopt", "geheim") }
        assertContains(inactive.message!!, "niet actief")
        assertEquals("kijker", Repo.session?.username)
    }

    @Test
    fun `categories, tiles of a category and the 4K channel group`() = runBlocking {
        // Categories come back in the server's order, the adult category included. Filtering
        // happens only in lists such as newest.
        assertEquals(listOf("NL | Films", "EN | Movies", "NL | 4K Films", "XXX | Adult", "NL | Netflix Films"),
            Repo.categories(ContentType.MOVIES).map { it.name })
        assertEquals(listOf("De Storm", "Het Verloren Huis", "Oude Liefde"), Repo.tiles(ContentType.MOVIES, "10").map { it.name })
        val een = Repo.tiles(ContentType.LIVE, "20").first()
        // Tile "501" has no poster or rating, 0 as its added time and "een.nl" as its EPG id. One
        // of the tests in DataRulesTest and ScreensTest compares against it too.
        assertEquals(Tile("501", "NL | Kanaal Een HD", null, null, 0, "een.nl", 7), een)
        // The special UHD category groups the single channel of category 21 under "4K-zenders".
        assertEquals(listOf(TileGroup("4K-zenders", listOf(Repo.tiles(ContentType.LIVE, "21").single()))),
            Repo.tileGroups(ContentType.LIVE, Repo.UHD_CATEGORY))
    }

    @Test
    fun `newest films leave adult titles out and fill the 4K row`() = runBlocking {
        // force = true is passed so the list is built from the server, and the adult film in the
        // catalogue does not appear.
        assertEquals(listOf("De Storm", "Bergen in de Zomer", "Night Train", "Het Verloren Huis", "Oude Liefde", "Het Lage Land", "Winterlicht"),
            Repo.newest(ContentType.MOVIES, force = true).map { it.name })
        // Only "Bergen in de Zomer" reaches the 4K row.
        assertEquals(listOf("Bergen in de Zomer"), Repo.uhdTitles(ContentType.MOVIES).flatMap { g -> g.tiles.map { it.name } })
    }

    @Test
    fun `newest films are topped up with older titles to twelve, no more`() = runBlocking {
        // Twenty extra films, 101 to 120 days old, each followed by ", " so they can be placed
        // before the first item and keep the JSON valid.
        val older = (1..20).joinToString("") {
            """{"id": "19$it", "name": "Archieffilm $it", "category": "10", "days_ago": ${100 + it}, "years_ago": 5, "rating": "", "ext": "mp4", "plot": "", "genre": "", "duration": "01:30:00"}, """
        }
        val catalogue = File.createTempFile("catalogue", ".json").apply { deleteOnExit() }
        // The path is relative, so the test must run from the project root, as TvService itself
        // does.
        catalogue.writeText(File("stubs/tv-service/catalogue.json").readText().replaceFirst("\"items\": [", "\"items\": [$older"))
        TvService("--catalogue", catalogue.path).use { more ->
            Repo.login(more.server, "kijker", "geheim")
            // Four recent films are topped up with the eight newest archive films, in order of
            // age, for 12 in all. The other archive films and older titles fall off. The next
            // @BeforeEach logs in to the shared service again.
            assertEquals(listOf("De Storm", "Bergen in de Zomer", "Night Train", "Het Verloren Huis") + (1..8).map { "Archieffilm $it" },
                Repo.newest(ContentType.MOVIES, force = true).map { it.name })
        }
    }

    @Test
    fun `film and series details with their stream urls`() = runBlocking {
        val m = Repo.movieDetail("1001")
        assertEquals(listOf("De Storm", "mp4", "kijkdoos0001"), listOf(m.name, m.ext, m.trailer))
        // The stream URL puts the user name and password in the path, followed by id.ext.
        assertEquals("${tv.server}/movie/kijker/geheim/1001.mp4", Repo.movieUrl(m.id, m.ext))
        val s = Repo.showDetail("3001")
        // Episodes are grouped by season number: season 1 holds episodes 1 to 3 and season 2 holds
        // episodes 1 and 2.
        assertEquals(mapOf(1 to listOf(1, 2, 3), 2 to listOf(1, 2)), s.seasons.mapValues { (_, e) -> e.map { it.number } })
        val ep = s.seasons.getValue(2)[1]
        // An episode URL uses the episode id and its own container extension, not the show's.
        assertEquals("${tv.server}/series/kijker/geheim/30010202.mkv", Repo.episodeUrl(ep.id, ep.containerExt))
    }

    @Test
    fun `a favourite is kept across a restart until it is toggled off`() = runBlocking {
        val tile = Repo.tiles(ContentType.SERIES, "30").single()
        // toggleFavorite returns true when it adds and false when it removes.
        assertTrue(Repo.toggleFavorite(ContentType.SERIES, tile))
        Repo.init()
        // A favourite restored after a restart keeps every tile field except the added time, which
        // comes back as 0.
        assertEquals(tile.copy(added = 0), Repo.favorites.single().toTile())
        assertTrue(Repo.isFavorite(ContentType.SERIES, tile.id))
        // Favourites are keyed by content type and id, so the same id under MOVIES is not a
        // favourite.
        assertFalse(Repo.isFavorite(ContentType.MOVIES, tile.id))
        assertFalse(Repo.toggleFavorite(ContentType.SERIES, tile))
        Repo.init()
        assertTrue(Repo.favorites.isEmpty())
    }

    @Test
    fun `continue watching keeps the position across a restart and drops a finished film`() = runBlocking {
        val m = Repo.movieDetail("1002")
        val url = Repo.movieUrl(m.id, m.ext)
        // savePosition stores only for nowPlaying, so it must be set first.
        Repo.nowPlaying = WatchEntry.forMovie(m, url)
        Repo.savePosition(url, 5_000, 600_000)
        // 5 s of a 10-minute film does not count as progress, so nothing is listed.
        assertTrue(Repo.continueWatching.isEmpty())
        Repo.savePosition(url, 60_000, 600_000)
        Repo.init()
        assertEquals(60_000, Repo.savedPosition(url))
        val entry = Repo.continueWatching.single()
        // The entry key is "M:" plus the film id.
        assertEquals(listOf("M:1002", url, "60000"), listOf(entry.key, entry.url, entry.position.toString()))
        Repo.nowPlaying = entry
        // 590 s of 600 s counts as finished: the entry is dropped and the saved position goes back
        // to 0.
        Repo.savePosition(url, 590_000, 600_000)
        assertTrue(Repo.continueWatching.isEmpty())
        assertEquals(0, Repo.savedPosition(url))
    }

    @Test
    fun `EPG now and next with decoded titles, and the full guide marks the archive`() = runBlocking {
        val (current, next) = nowAndNext(Repo.epg("501"), now)
        assertNotNull(current)
        // The current programme spans now, and the next one starts right at its end.
        assertTrue(current.start <= now && now < current.end)
        assertEquals(current.end, next?.start)
        assertContains(listOf("Journaal", "Weerbericht", "Quiz van de Dag", "Dokter op Zee"), current.title)
        // The description, decoded from the guide data, reads "<title> op <channel name>".
        assertEquals("${current.title} op NL | Kanaal Een HD", current.description)
        val full = Repo.fullEpg("501")
        // The full guide goes back more than six days; every programme that has ended has an
        // archive and no programme that is still running or to come has one.
        assertTrue(full.first().start < now - 6 * 86400)
        assertTrue(full.filter { it.end <= now }.all { it.hasArchive })
        assertTrue(full.none { it.end > now && it.hasArchive })
    }

    @Test
    fun `catch-up url starts in the server's time zone and the service serves it`() = runBlocking {
        val channel = Repo.tiles(ContentType.LIVE, "20").first()
        val past = Repo.fullEpg(channel.id).last { it.hasArchive }
        // The time stamp in the URL is the start in the server's zone, Europe/Amsterdam, as
        // yyyy-MM-dd:HH-mm, not in UTC or the local zone.
        val stamp = Instant.ofEpochSecond(past.start).atZone(ZoneId.of("Europe/Amsterdam"))
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm"))
        val url = Repo.catchupUrl(channel, past)
        assertEquals("${tv.server}/timeshift/kijker/geheim/30/$stamp/501.m3u8", url)
        XtreamClient.http.newCall(Request.Builder().url(url).build()).execute().use {
            assertEquals(200, it.code)
            // A finished HLS playlist ends with #EXT-X-ENDLIST, so the service serves a complete
            // recording.
            assertContains(it.body.string(), "#EXT-X-ENDLIST")
        }
    }

    @Test
    fun `log out forgets the session for good`() = runBlocking {
        Repo.categories(ContentType.MOVIES)
        Repo.logout()
        assertNull(Repo.session)
        // Logout also removes the stored session, so a restart does not bring it back and data
        // calls then fail.
        Repo.init()
        assertNull(Repo.session)
        assertFailsWith<XtreamException> { Repo.categories(ContentType.MOVIES) }
        Unit
    }

    companion object {
        private lateinit var tv: TvService

        @JvmStatic @BeforeAll
        fun start() { TvService.dataDir; tv = TvService() }

        @JvmStatic @AfterAll
        fun stop() = tv.close()
    }
}
