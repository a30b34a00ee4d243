/*
 * Drives PlayerScreen inside runComposeUiTest with real libVLC playback, a local TvService and a
 * NepTv found over SSDP. Each test mounts the screen through player(), whose onEngineChange
 * callback stores the current VlcEngine in the engine field. The test then polls the engine's
 * state flows and the semantics tree through waitFor. Repo is global state that every test shares:
 * Repo.init runs before each test, and tests log in or set nowPlaying or zapList before they mount
 * the screen. The TvService is created on first use and closed after all tests.
 */
package nl.lorreria.kijkdoos.ui.player

import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import nl.lorreria.kijkdoos.data.ContentType
import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.TvService
import nl.lorreria.kijkdoos.data.WatchEntry
import nl.lorreria.kijkdoos.player.CastTarget
import nl.lorreria.kijkdoos.player.NepTv
import nl.lorreria.kijkdoos.player.TestMedia
import nl.lorreria.kijkdoos.player.VlcEngine
import nl.lorreria.kijkdoos.player.dlna.LocalFileServer
import nl.lorreria.kijkdoos.player.dlna.SsdpDiscovery
import nl.lorreria.kijkdoos.ui.theme.KijkdoosTheme
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeEach

/** The player jobs through PlayerScreen as Navigation and the snapshot modes show it, on libVLC. */
@OptIn(ExperimentalTestApi::class)
class PlayerScreenTest {
    companion object {
        private val clip = TestMedia.clip
        /**
         * Reads TvService.dataDir before the constructor runs. Because stop() calls tv.close(),
         * the service is created at the end even if no test touched it.
         */
        private val tv by lazy { TvService.dataDir; TvService() }

        /**
         * A getter, so TestMedia.longClip is read again on every use rather than cached here.
         */
        private val longClip get() = TestMedia.longClip

        /**
         * Blocks until Repo.login against the lazily started service's server completes; tests
         * that fetch tiles or stream urls call this first.
         */
        private fun loggedIn() = runBlocking { Repo.login(tv.server, "kijker", "geheim") }

        @AfterAll @JvmStatic fun stop() = tv.close()
    }

    /**
     * Stays null until PlayerScreen reports an engine, so waitFor conditions use safe calls until
     * the first playing check succeeds.
     */
    private var engine: VlcEngine? = null

    /** Repo as the program starts it, keeping what earlier tests stored. */
    @BeforeEach
    fun startRepo() = Repo.init()

    private fun ComposeUiTest.player(
        url: String, live: Boolean = false, panel: PlayerPanel = PlayerPanel.None,
        onSwitch: (String, String, Boolean, String) -> Unit = { _, _, _, _ -> },
        casts: MutableSharedFlow<CastTarget?>? = null,
    ) = setContent {
        KijkdoosTheme {
            // For live urls the last path segment without its extension is passed as the channel
            // id: ".../502.ts" becomes "502.ts", then "502". Non-live urls pass an empty string.
            PlayerScreen(url, "Test", live, if (live) url.substringAfterLast('/').substringBefore('.') else "", {},
                onSwitch = onSwitch, panel = panel, castRequests = casts, onEngineChange = { engine = it })
        }
    }

    /** Waits in real time while moving the mouse, as a watcher would, so the controls stay up. */
    private fun ComposeUiTest.waitFor(what: String, ms: Long = 15_000, cond: () -> Boolean) {
        // The deadline is wall-clock time, not the compose mainClock, because libVLC plays in real
        // time.
        val end = System.currentTimeMillis() + ms
        var x = 10f
        while (!cond()) {
            // On timeout the message appends a dump of the engine flows, or the text "null" if no
            // engine was reported yet.
            assertTrue(System.currentTimeMillis() < end, "wacht op: $what; " + engine?.let {
                "speelt ${it.playing.value} pauze ${it.paused.value} fouten ${it.errorCount.value} tijd ${it.time.value} einde ${it.ended.value}"
            })
            // x steps 10, 17, … up to just past 100 and then wraps, so every poll is a real
            // pointer move at y = 300.
            x = if (x > 100f) 10f else x + 7f
            onAllNodes(isRoot())[0].performMouseInput { moveTo(androidx.compose.ui.geometry.Offset(x, 300f)) }
            waitForIdle()
            // waitForIdle only settles the composition; the sleep lets real playback time pass
            // between polls.
            Thread.sleep(50)
        }
    }

    /**
     * Fails if no node has focus, which is why tests first wait for focus before sending keys.
     */
    private fun ComposeUiTest.key(k: Key) = onNode(isFocused()).performKeyInput { pressKey(k) }

    /**
     * Matches text or content description in the unmerged tree, so labels nested inside merged
     * buttons are found.
     */
    private fun ComposeUiTest.nodes(text: String, substring: Boolean) =
        onAllNodes(hasText(text, substring) or hasContentDescription(text, substring), useUnmergedTree = true)

    private fun ComposeUiTest.shows(text: String, substring: Boolean = true) =
        nodes(text, substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * Uses an exact match and clicks the first hit.
     */
    private fun ComposeUiTest.click(text: String) = nodes(text, false)[0].performClick()

    @Test
    fun `plays the clip, shows its frames and answers space and the arrow keys`() = runComposeUiTest {
        player(clip.path)
        // Waiting past one second of playback makes sure decoded frames are on screen before the
        // capture.
        waitFor("speelt") { engine?.playing?.value == true && engine!!.time.value > 1_000 }
        val png = File(System.getProperty("java.io.tmpdir"), "kijkdoos-speler.png")
        val image = onRoot().captureToImage().toAwtImage()
        ImageIO.write(image, "png", png)
        println("speler: $png")
        // The test picture has coloured bars: the middle of the screen holds many colours, not black.
        val colours = (0 until 40).flatMap { i -> (0 until 10).map { j ->
            image.getRGB(image.width / 4 + i * image.width / 80, image.height / 3 + j * image.height / 30) } }.toSet()
        // The 400 samples cover from a quarter to about three quarters of the width and from a
        // third to about two thirds of the height. More than 5 distinct values rules out a black
        // or single-colour frame.
        assertTrue(colours.size > 5, "beeld van de clip: ${colours.size} kleuren")

        waitFor("focus") { onAllNodes(isFocused()).fetchSemanticsNodes().isNotEmpty() }
        key(Key.Spacebar)
        // Each Space press toggles playback, checked through the engine flows rather than the UI.
        waitFor("pauze") { engine!!.paused.value }
        key(Key.Spacebar)
        waitFor("verder") { engine!!.playing.value }
        val before = engine!!.time.value
        key(Key.DirectionRight)
        // Passes on a gain of at least 5 s, or if the clip ends before that.
        waitFor("10 s vooruit, tijd ${engine!!.time.value}") { engine!!.time.value >= before + 5_000 || engine!!.ended.value }
    }

    @Test
    fun `the track dialog lists the clip's audio and subtitle tracks`() = runComposeUiTest {
        player(clip.path, panel = PlayerPanel.Tracks)
        // The clip must expose exactly 2 audio tracks and 1 subtitle track before the rows are
        // checked by exact text.
        waitFor("sporen") { engine?.audioTracks?.value?.size == 2 && engine!!.subtitleTracks.value.size == 1 }
        waitFor("rijen per spoor") { listOf("Spoor 1", "Spoor 2", "Uit", "Ondertitel 1").all { shows(it, substring = false) } }
    }

    @Test
    fun `the info panel shows the stream's stats`() = runComposeUiTest {
        player(clip.path, panel = PlayerPanel.Info)
        waitFor("resolutie in het infopaneel") { shows("320×240") }
        assertTrue(shows("Frames getoond"))
    }

    @Test
    fun `progress is saved on leaving and the next start resumes there`() {
        val url = longClip.path
        // Sets nowPlaying before mounting, so the progress saved on leaving has a WatchEntry with
        // this url.
        Repo.nowPlaying = WatchEntry("M:lang", ContentType.MOVIES, "lang", "Lang", null, url)
        runComposeUiTest {
            player(url)
            waitFor("speelt") { engine?.playing?.value == true }
            // After a move and 3 s at rest on the bottom bar, the controls are gone and stay gone.
            onAllNodes(isRoot())[0].performMouseInput { moveTo(androidx.compose.ui.geometry.Offset(36f, height - 36f)) }
            var rest = 0
            // Advances virtual time in 100 ms steps, up to 5 s, until the play button is gone. The
            // loop below then requires it to stay hidden for another 50 × 100 ms.
            while (shows("Afspelen / pauze") && rest < 5_000) { mainClock.advanceTimeBy(100); rest += 100 }
            repeat(50) { assertTrue(!shows("Afspelen / pauze"), "bediening terug na ${rest + it * 100} ms rust"); mainClock.advanceTimeBy(100) }
            waitFor("focus") { onAllNodes(isFocused()).fetchSemanticsNodes().isNotEmpty() }
            key(Key.DirectionRight)
            key(Key.DirectionRight)
            // The two right presses must bring the time to at least 19 000 ms.
            waitFor("gespoeld") { engine!!.time.value >= 19_000 }
        }
        // runComposeUiTest has returned and disposed the screen, so this reads what was stored on
        // leaving.
        val saved = Repo.savedPosition(url)
        assertTrue(saved >= 19_000, "bewaard: $saved")
        assertEquals(url, Repo.continueWatching.first().url)
        runComposeUiTest {
            player(url)
            // A fresh screen must resume within one second of the saved position.
            waitFor("hervat") { engine?.playing?.value == true && engine!!.time.value >= saved - 1_000 }
        }
    }

    @Test
    fun `zapping plays the next channel of the zap list`() {
        loggedIn()
        val channels = runBlocking { Repo.tiles(ContentType.LIVE, "20") }
        // The zap list must hold at least two channels, since PageUp is expected to go to
        // channels[1].
        Repo.zapList = channels
        runComposeUiTest {
            player(Repo.liveUrl(channels[0].id), live = true)
            waitFor("speelt live") { engine?.playing?.value == true }
            waitFor("focus") { onAllNodes(isFocused()).fetchSemanticsNodes().isNotEmpty() }
            key(Key.PageUp)
            // Checks both the on-screen name and that the new channel heads recentChannels.
            waitFor("volgende zender") { shows(channels[1].name) && Repo.recentChannels.firstOrNull()?.id == channels[1].id }
            waitFor("speelt de volgende zender") { engine!!.playing.value }
        }
    }

    @Test
    fun `the side panel picks a film and switches to its url`() {
        loggedIn()
        var switched: Pair<String, String>? = null
        runComposeUiTest {
            // onSwitch captures only the url and title; the other two arguments are ignored.
            player(clip.path, panel = PlayerPanel.Menu, onSwitch = { url, title, _, _ -> switched = url to title })
            click("Films")
            waitFor("films") { shows("De Storm", substring = false) }
            click("De Storm")
            waitFor("overgestapt") { switched != null }
        }
        assertEquals(Repo.movieUrl("1001", "mp4") to "De Storm", switched)
        // Picking the film must also have updated Repo.nowPlaying to the same url.
        assertEquals(switched!!.first, Repo.nowPlaying?.url)
    }

    @Test
    fun `a stream the tv service refuses ends in the failure description, and retry tries again`() {
        loggedIn()
        runComposeUiTest {
            // The test expects the service to refuse this id, so playback ends in "Afspelen
            // mislukt".
            player(Repo.movieUrl("9999", "mp4"))
            waitFor("foutmelding") { shows("Afspelen mislukt") }
            // A higher errorCount after the retry click proves that a second attempt ran, not just
            // that the old message stayed.
            val failures = engine!!.errorCount.value
            click("Opnieuw proberen")
            waitFor("tweede poging") { engine!!.errorCount.value > failures && shows("Afspelen mislukt") }
        }
    }

    @Test
    fun `with every connection in use the player waits for a free one and then plays`() {
        // Logs in as "tweede". It then opens a live stream and reads its first 4096 bytes, so that
        // connection is in use while the player starts.
        runBlocking { Repo.login(tv.server, "tweede", "geheim") }
        val held = URI(Repo.liveUrl("502")).toURL().openStream()
        held.read(ByteArray(4096))
        runComposeUiTest {
            player(Repo.movieUrl("1001", "mp4"))
            waitFor("server bezet") { shows("Server bezet") }
            // Closing the held stream frees the connection the player is waiting for.
            held.close()
            waitFor("speelt na het wachten") { engine!!.playing.value }
            assertTrue(!shows("Afspelen mislukt"))
        }
    }

    @Test
    fun `casts to the fake tv and back to this computer`() {
        val nep = NepTv("Nep TV speler")
        // Searches only NepTv's SSDP port on loopback; listenNotify = false means it does not
        // listen for NOTIFY announcements.
        val discovery = SsdpDiscovery(InetSocketAddress("127.0.0.1", nep.ssdpPort), listenNotify = false)
        try {
            discovery.attach(); discovery.enable()
            assertTrue(TestMedia.waitFor(10_000) { discovery.devices.value.isNotEmpty() }, "nep-tv gevonden")
            // single() fails the test if discovery found more than one device.
            val target = CastTarget.Dlna(discovery.devices.value.single())
            // use closes the local file server after the compose test, even on failure.
            LocalFileServer(longClip, InetAddress.getLoopbackAddress()).use { server ->
                val casts = MutableSharedFlow<CastTarget?>(extraBufferCapacity = 4)
                runComposeUiTest {
                    player(server.url, casts = casts)
                    waitFor("speelt hier") { engine?.playing?.value == true }
                    casts.tryEmit(target)
                    waitFor("speelt op de tv") { shows("Afspelen op Nep TV speler") && engine!!.playing.value }
                    // Stopped with the tv's remote, a tap on the video casts again.
                    nep.remoteStop()
                    waitFor("gestopt op de tv") { shows("Gestopt op de tv") }
                    // A click on the video, a quarter across and halfway down, is what should
                    // start casting again after the remote stop.
                    onAllNodes(isRoot())[0].performMouseInput { click(androidx.compose.ui.geometry.Offset(width / 4f, height / 2f)) }
                    waitFor("weer op de tv") { !shows("Gestopt op de tv") && engine!!.playing.value }
                    // Emitting null asks the screen to bring playback back to the local engine.
                    casts.tryEmit(null)
                    waitFor("weer hier") { !shows("Afspelen op") && engine!!.castTarget.value == null && engine!!.playing.value }
                }
            }
        } finally {
            // Runs even when an assertion fails, so the discovery socket and NepTv are released.
            discovery.detach()
            nep.close()
        }
    }
}
