package nl.lorreria.kijkdoos.ui

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.Density
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import nl.lorreria.kijkdoos.data.ContentType
import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.Tile
import nl.lorreria.kijkdoos.data.TvService
import nl.lorreria.kijkdoos.data.WatchEntry
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Surface

/** The screens' jobs through their composables, against the TV-service stand-in. */
@OptIn(ExperimentalTestApi::class)
class ScreensTest {
    private fun ComposeUiTest.waitFor(text: String) =
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls the first scrollable container until it shows the text, for rows that start
     * off-screen.
     */
    private fun ComposeUiTest.scrollTo(text: String) =
        onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))

    /** Effects are queued, not run inside the apply step, as in the program's window. */
    private fun ui(block: suspend ComposeUiTest.() -> Unit) = runComposeUiTest(effectContext = StandardTestDispatcher(), block = block)

    /**
     * The first live channel of category 20, which is channel 501, read fresh from Repo on each
     * use.
     */
    private val een get() = runBlocking { Repo.tiles(ContentType.LIVE, "20") }.first()

    @BeforeEach
    fun loggedIn() = runBlocking {
        TvService.freshRepo()
        Repo.login(tv.server, "kijker", "geheim")
        Unit
    }

    @Test
    fun `login refuses an empty field, then logs in`() = ui {
        // Logs out first so the login screen really has to set the session.
        Repo.logout()
        var done = false
        setContent { LoginScreen { done = true } }
        onNodeWithText("Inloggen").performClick()
        // Clicking with empty fields shows this message and does not call the done callback.
        waitFor("Vul gebruikersnaam en wachtwoord in")
        onNodeWithText("Server").performTextInput(tv.server)
        onNodeWithText("Gebruikersnaam").performTextInput("kijker")
        onNodeWithText("Wachtwoord").performTextInput("geheim")
        onNodeWithText("Inloggen").performClick()
        waitUntil(timeoutMillis = 20_000) { done }
        assertEquals("kijker", Repo.session?.username)
    }

    @Test
    fun `home tabs show their rows, continue watching resumes and the search filters categories`() = ui {
        val m = runBlocking { Repo.movieDetail("1001") }
        val url = Repo.movieUrl(m.id, m.ext)
        Repo.nowPlaying = WatchEntry.forMovie(m, url)
        // A position of 60 s in a 10-minute film puts it in continue watching. nowPlaying is
        // cleared afterwards, so the click below must set it again.
        Repo.savePosition(url, 60_000, 600_000)
        Repo.nowPlaying = null
        val home = HomeUiState()
        val played = mutableListOf<String>()
        var guide: Tile? = null
        setContent { HomeScreen(home, { _, _ -> }, { _, _ -> }, {}, { u, _ -> played += u }, { guide = it }, {}) }
        waitFor("NIEUWE FILM")
        onNodeWithText("Verder kijken").assertExists()
        onAllNodesWithContentDescription("Verder kijken").onFirst().performClick()
        // Resuming calls the play callback with the film's URL and makes it nowPlaying.
        assertEquals(listOf(url), played)
        assertEquals(url, Repo.nowPlaying?.url)
        scrollTo("Nieuw toegevoegd")
        scrollTo("NL | 4K Films")
        // The adult category never shows on the home feed.
        assertTrue(onAllNodesWithText("XXX | Adult").fetchSemanticsNodes().isEmpty())
        // The category search matches without regard to case, so "4k" hides "EN | Movies".
        onNodeWithText("Zoek categorie").performTextInput("4k")
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("EN | Movies").fetchSemanticsNodes().isEmpty() }

        onNodeWithText("Series").performClick()
        waitFor("Polderpolitie")
        onNodeWithText("Live TV").performClick()
        waitFor("Terugkijken · tv-gids")
        onAllNodesWithText("Kanaal Een").onFirst().performClick()
        assertEquals("501", guide?.id)
        onNodeWithText("UHD / 4K").performClick()
        waitFor("Nederlandse 4K-zenders")
        // The UHD / 4K switch is kept in Repo.liveUhdOnly, and the list then shows the Dutch 4K
        // channels such as Natuur.
        assertTrue(Repo.liveUhdOnly)
        onNodeWithText("Natuur").assertExists()
    }

    @Test
    fun `category list opens a film, plays a live channel with its zap list and shows the 4K groups`() = ui {
        // Held in Compose state, so assigning it below recomposes ItemsScreen with the new type
        // and category.
        var screen by mutableStateOf(ContentType.MOVIES to "10")
        var movie = ""
        var channel: Tile? = null
        setContent { ItemsScreen(screen.first, screen.second, "x", {}, { movie = it }, {}, { channel = it }, {}) }
        waitFor("De Storm")
        onNodeWithText("De Storm").performClick()
        assertEquals("1001", movie)
        screen = ContentType.LIVE to "20"
        waitFor("Kanaal Twee")
        onNodeWithText("Kanaal Een").performClick()
        assertEquals(een, channel)
        // Playing a channel from a category makes that category's channels, 501 and 502, the zap
        // list.
        assertEquals(listOf("501", "502"), Repo.zapList.map { it.id })
        screen = ContentType.LIVE to Repo.UHD_CATEGORY
        waitFor("4K-zenders")
        onNodeWithText("Natuur").assertExists()
    }

    @Test
    fun `film detail plays the film and toggles the favourite`() = ui {
        var played = ""
        setContent { MovieDetailScreen("1001", {}) { u, _ -> played = u } }
        waitFor("Afspelen")
        onNodeWithText("Afspelen").performClick()
        assertEquals(Repo.movieUrl("1001", "mp4"), played)
        // Pressing play also sets nowPlaying, keyed "M:" plus the film id.
        assertEquals("M:1001", Repo.nowPlaying?.key)
        onNodeWithText("Toevoegen aan favorieten").performClick()
        // The button text changes once the favourite is stored.
        waitFor("In favorieten (klik om te verwijderen)")
        assertTrue(Repo.isFavorite(ContentType.MOVIES, "1001"))
    }

    @Test
    fun `series detail switches season and plays an episode`() = ui {
        var played = "" to ""
        setContent { ShowDetailScreen("3001", {}) { u, t -> played = u to t } }
        waitFor("Seizoen 2")
        onNodeWithText("Seizoen 2").performClick()
        waitFor("1. Terug")
        onNodeWithText("1. Terug").performClick()
        val ep = runBlocking { Repo.showDetail("3001") }.seasons.getValue(2).first()
        // The episode is played with its own URL and a title made as "show · SxxEyy · episode
        // name".
        assertEquals(Repo.episodeUrl(ep.id, ep.containerExt) to "Polderpolitie · S02E01 · Terug", played)
        // For an episode, nowPlaying is keyed on the show ("S:3001"), not on the episode.
        assertEquals("S:3001", Repo.nowPlaying?.key)
    }

    @Test
    fun `guide plays a past programme through the catch-up URL and the current one live, and offers no replay without archive`() = ui {
        // Compose state, so changing the channel recomposes the guide for the new channel.
        var channel by mutableStateOf(een)
        var played = ""
        var live: Tile? = null
        setContent { GuideScreen(channel, {}, { u, _ -> played = u }, { live = it }) }
        waitFor("Kijk live")
        onNodeWithText("Kijk live").performClick()
        assertEquals(een, live)
        onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Terugkijken"))
        onAllNodesWithText("Terugkijken").onFirst().performClick()
        // A past programme is played through the catch-up URL, which contains /timeshift/.
        assertTrue("/timeshift/" in played, played)
        channel = runBlocking { Repo.tiles(ContentType.LIVE, "20") }[1]
        waitFor("Tv-gids · Kanaal Twee")
        waitFor("Kijk live")
        // The second channel's guide offers no Terugkijken, because it has no archive.
        assertTrue(onAllNodesWithText("Terugkijken").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun `favourites tab plays a favourite channel with the favourites as zap list and removes it`() = ui {
        Repo.toggleFavorite(ContentType.MOVIES, Tile("1001", "De Storm", null, "7.4"))
        Repo.toggleFavorite(ContentType.LIVE, een)
        // Tab 3 is the favourites tab.
        val home = HomeUiState().apply { tab = 3 }
        var played: Tile? = null
        var opened = ""
        setContent { HomeScreen(home, { _, _ -> }, { _, t -> opened = t.id }, { played = it }, { _, _ -> }, {}, {}) }
        waitFor("De Storm")
        onNodeWithText("De Storm").performClick()
        assertEquals("1001", opened)
        onNodeWithText("Kanaal Een").performClick()
        assertEquals("501", played?.id)
        // A channel started from favourites gets only the favourite channels as its zap list.
        assertEquals(listOf("501"), Repo.zapList.map { it.id })
        onNodeWithContentDescription("Uit favorieten").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Kanaal Een").fetchSemanticsNodes().isEmpty() }
        assertFalse(Repo.isFavorite(ContentType.LIVE, "501"))
    }

    @Test
    fun `account tab shows the account, refreshes the lists and logs out`() = ui {
        // Tab 4 is the account tab. A cached list under "x" is seeded so the refresh below can be
        // seen to clear it.
        val home = HomeUiState().apply { tab = 4; tiles["x"] = emptyList() }
        var out = false
        setContent { HomeScreen(home, { _, _ -> }, { _, _ -> }, {}, { _, _ -> }, {}) { out = true } }
        waitFor("Verbindingen: 0 van 2 in gebruik")
        onNodeWithText("Status: Active").assertExists()
        onNodeWithText("Lijsten verversen").performClick()
        waitFor("Lijsten bijgewerkt")
        // Refreshing empties the home screen's cached tiles.
        assertTrue(home.tiles.isEmpty())
        onNodeWithText("Uitloggen").performClick()
        assertTrue(out)
        assertNull(Repo.session)
    }

    @Test
    fun `a failed category load shows its error and the retry loads it`() = ui {
        // Without a session the category load fails and shows "Niet ingelogd" with a retry button.
        Repo.logout()
        setContent { HomeFeed(ContentType.MOVIES, HomeUiState().feedState(ContentType.MOVIES), "", {}, {}, {}, { _, _ -> }, { _, _ -> }, {}) }
        waitFor("Niet ingelogd")
        // The login is done outside the UI, so only the retry can bring the categories in.
        runBlocking { Repo.login(tv.server, "kijker", "geheim") }
        onNodeWithText("Opnieuw").performClick()
        waitFor("NL | Films")
    }

    @Test
    fun `a poster loads its image over http`() {
        // An opaque ARGB red. The pixel read from the render must match it exactly.
        val red = 0xFFC82828.toInt()
        val png = Surface.makeRasterN32Premul(20, 30).run { canvas.clear(red); makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)!!.bytes }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Each request gets the same 20 × 30 PNG with its exact length.
        server.createContext("/p.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { b -> b.write(png) } }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}/p.png"
        val scene = ImageComposeScene(300, 400, Density(1f)) { Poster(Tile("1", "P", url, null), {}, Modifier.width(posterWidth)) }
        val deadline = System.nanoTime() + 10_000_000_000L
        var pixel: Int
        // Every 100 ms the scene is rendered again and the pixel at (80, 100) is read, until it
        // turns red or 10 s pass. The image loads in the background, so one render is not enough.
        do { Thread.sleep(100); pixel = Bitmap.makeFromImage(scene.render()).getColor(80, 100) } while (pixel != red && System.nanoTime() < deadline)
        scene.close()
        server.stop(0)
        // The scene and server are closed before the check, so a failure does not leave them
        // running.
        assertEquals(red, pixel)
    }

    companion object {
        private lateinit var tv: TvService

        @JvmStatic @BeforeAll
        fun start() { tv = TvService() }

        @JvmStatic @AfterAll
        fun stop() = tv.close()
    }
}
