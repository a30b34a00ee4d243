/*
 * Runs an automated fullscreen check against a live player window. It waits for video frames from
 * the engine handed in through engineProbe, toggles fullscreen on and off from the starting
 * placement and again from a floating window, and finally leaves the player while fullscreen is
 * on. Each round takes a Before snapshot, polls with waitFor until the window settles, and then
 * compares AWT bounds and insets, the Compose placement and content size and, on Windows, Win32
 * styles and rectangles. Every failed check adds its text to failures, and run turns an empty list
 * into result 0. Screenshots are written only when shotPrefix is set.
 */
package nl.lorreria.kijkdoos

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState

import java.awt.Insets
import java.awt.Rectangle
import java.awt.Robot
import java.awt.Toolkit
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CancellationException

import javax.imageio.ImageIO

import kotlinx.coroutines.delay

import nl.lorreria.kijkdoos.data.AppDirs
import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.player.VlcEngine
import nl.lorreria.kijkdoos.ui.Navigator
import nl.lorreria.kijkdoos.ui.Screen
import nl.lorreria.kijkdoos.window.FullscreenController
import nl.lorreria.kijkdoos.window.PxRect
import nl.lorreria.kijkdoos.window.SavedWindow
import nl.lorreria.kijkdoos.window.Win32
import nl.lorreria.kijkdoos.window.Win32Style
import nl.lorreria.kijkdoos.window.sizeMatches

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Zelftest voor volledig scherm: speelt een bestand af, zet volledig scherm aan en uit
 * (vanuit de beginstand en vanuit een zwevend venster), verlaat de speler in volledig scherm
 * en controleert telkens de vensterstand via AWT, Compose en (op Windows) Win32.
 */
class FullscreenSelfTest(private val file: File, private val shotPrefix: String?) {

    /**
     * Start time of the test; stap prints each log line as milliseconds elapsed since this
     * instance was created.
     */
    private val t0 = System.currentTimeMillis()

    /**
     * Holds the message of every failed check and every caught exception; run uses its size and
     * contents for result and the summary.
     */
    private val failures = mutableListOf<String>()

    /**
     * Volatile so that a value set through engineProbe is visible to the polling loop in steps,
     * even if it was set from another thread; null until the player hands over its engine.
     */
    @Volatile private var engine: VlcEngine? = null
    /** Geeft de speler door aan de zelftest. */
    val engineProbe: (VlcEngine) -> Unit = { engine = it }

    /** Huidige grootte van de Compose-inhoud in pixels. */
    var composeSize by mutableStateOf(IntSize.Zero)

    /** Uitkomst: 0 = geslaagd, 1 = mislukt. */
    var result = 1
        /**
         * Starts at 1, so a test whose run never completes counts as failed; only run changes it.
         */
        private set

    /** Navigator die meteen de speler met het testbestand opent. */
    fun navigator(): Navigator = Navigator(Screen.Login).apply {
        // The player screen is opened on top of Screen.Login, so the nav.back in the last step is
        // expected to leave Screen.Player, which steps checks.
        go(Screen.Player(file.absolutePath, "Zelftest volledig scherm", false, ""))
    }

    private fun stap(s: String) = println("[${System.currentTimeMillis() - t0} ms] $s")

    private fun check(ok: Boolean, what: String) {
        // Logs either ok or FOUT and records only failures; it never throws, so the remaining
        // checks still run after one fails.
        if (ok) stap("  ok: $what") else { stap("  FOUT: $what"); failures.add(what) }
    }

    /**
     * Runs all steps and then always sets result and prints the summary. The one exception is
     * cancellation, where result stays at 1.
     */
    suspend fun run(
        window: ComposeWindow,
        control: FullscreenController,
        state: WindowState,
        nav: Navigator,
    ) {
        try {
            steps(window, control, state, nav)
        } catch (e: CancellationException) {
            throw e  // annulering niet als fout opvangen
        } catch (t: Throwable) {
            // Any other exception becomes a single failure named after its class, so the summary
            // reports it instead of the coroutine crashing.
            stap("uitzondering: ${t.javaClass.simpleName}: ${t.message}")
            t.printStackTrace()
            failures.add("uitzondering ${t.javaClass.simpleName}")
        }
        result = if (failures.isEmpty()) 0 else 1
        val s = if (result == 0) "ZELFTEST GESLAAGD"
                else "ZELFTEST MISLUKT (${failures.size}): ${failures.joinToString("; ")}"
        println(s)
    }

    private suspend fun steps(
        window: ComposeWindow,
        control: FullscreenController,
        state: WindowState,
        nav: Navigator,
    ) {
        // Logs the OS, architecture and Java version first, so every log can be matched to the
        // platform it ran on.
        stap("volledig-scherm-zelftest: ${System.getProperty("os.name")} " +
            "${System.getProperty("os.arch")}, Java ${System.getProperty("java.version")}, " +
            "bestand ${file.name} (lokaal, stil)")

        // 1. wachten op beeld
        stap("stap 1: wachten op beeld")
        window.toFront()
        // Waits up to 100 s for at least 10 rendered frames, but an unavailable or error flag from
        // the engine ends the wait early so a broken player does not block for the full time.
        val seen = waitFor(100_000) {
            val e = engine; e != null && (e.frameTick.value >= 10L || e.unavailable.value || e.error.value)
        }
        val e = engine
        // Every later step needs running video, so any failure here is recorded once and the test
        // stops.
        if (!seen || e == null || e.unavailable.value || e.error.value) {
            check(false, "beeld van ${file.name} (VLC ${if (e?.unavailable?.value == true) "niet geladen" else "speelt niet"})")
            return
        }
        stap("beeld loopt (${e.frameTick.value} frames); ${describe(window, state)}")
        // Lets playback run for a second before the first toggle.
        delay(1_000)

        // 2. volledig scherm aan en uit vanuit de beginstand
        cycle("", window, control, state, nav)

        // 3. hetzelfde vanuit een zwevend venster
        val gc = window.graphicsConfiguration
        // The work area is the screen bounds minus the screen insets. For example, a 1920x1080
        // screen with a 48 px bottom inset gives 1920x1032.
        val si = Toolkit.getDefaultToolkit().getScreenInsets(gc)
        val work = Rectangle(gc.bounds.x + si.left, gc.bounds.y + si.top,
            gc.bounds.width - si.left - si.right, gc.bounds.height - si.top - si.bottom)
        // The floating size is capped at 1280x800 and leaves an 80 px and 60 px margin. A
        // 1920x1032 work area gives 1280x800, while a 1366x728 one gives fh = min(800, 668) = 668,
        // which is below 700, so the step is skipped.
        val fw = minOf(1280, work.width - 80)
        val fh = minOf(800, work.height - 60)
        if (fw < SavedWindow.MIN_WIDTH || fh < SavedWindow.MIN_HEIGHT) {
            stap("stap: zwevend venster overgeslagen " +
                "(werkruimte ${work.width}x${work.height} is te klein voor 1100x700)")
        } else {
            stap("stap: zwevend venster ${fw}x$fh maken")
            // The placement becomes Floating first, and size and position are set only after a
            // one-second pause, so they land on the already floating window.
            state.placement = WindowPlacement.Floating
            delay(1_000)
            state.size = DpSize(fw.dp, fh.dp)
            state.position = WindowPosition((work.x + 40).dp, (work.y + 30).dp)
            delay(1_200)
            // Checked only here, where the floating step ran; a skipped step keeps the starting
            // placement.
            check(state.placement == WindowPlacement.Floating, "venster is zwevend (${state.placement})")
        }
        cycle("zwevend-", window, control, state, nav)

        // 4. de speler verlaten terwijl volledig scherm aan staat
        stap("stap: volledig scherm aan en dan de speler verlaten (moet vanzelf uit)")
        // The snapshot is taken before toggling, so checkRestored can compare the window after the
        // player is left.
        val before = capture(window, state)
        window.toFront()
        control.toggle()
        // The waitFor result is ignored here; the checks after the extra delay decide whether the
        // step passed.
        waitFor(10_000) { control.active && onSettled(window) }
        delay(1_000)
        check(control.active, "volledig scherm aan")
        nav.back()
        // Leaving the player should switch fullscreen off by itself, so the test only polls until
        // the controller is inactive and the AWT and Compose state match the snapshot.
        waitFor(10_000) { !control.active && offSettled(window, state, before) }
        delay(1_500)
        check(nav.current !is Screen.Player, "speler verlaten (${nav.current::class.simpleName})")
        checkRestored(window, control, state, before)
        screenshot(window, "speler-verlaten")
    }

    /** Eén ronde volledig scherm aan en weer uit, met controles en schermafbeeldingen. */
    private suspend fun cycle(
        tag: String,
        window: ComposeWindow,
        control: FullscreenController,
        state: WindowState,
        nav: Navigator,
    ) {
        val before = capture(window, state)
        // Remembers the saved window geometry, so the test can prove that entering fullscreen does
        // not overwrite it.
        val savedBefore = Repo.lastWindow
        stap("stap: ${tag}volledig scherm AAN vanuit ${before.placement}; ${describe(window, state)}")
        window.toFront()
        control.toggle()
        // Waits at most 10 s for the controller to be active and the window to cover the screen,
        // then gives the window another 1.5 s before checking.
        waitFor(10_000) { control.active && onSettled(window) }
        delay(1_500)
        stap("in volledig scherm: ${describe(window, state)}")
        checkFullscreen(window, control, state, nav)
        // volledig scherm mag de bewaarde venstergrootte niet veranderen
        check(Repo.lastWindow == savedBefore,
            "bewaarde venstergrootte niet veranderd in volledig scherm (${Repo.lastWindow})")
        // With the tag "zwevend-", this produces files such as <prefix>-zwevend-aan.png.
        screenshot(window, "${tag}aan")
        stap("stap: ${tag}volledig scherm UIT")
        control.toggle()
        waitFor(10_000) { !control.active && offSettled(window, state, before) }
        delay(1_500)
        stap("terug: ${describe(window, state)}")
        checkRestored(window, control, state, before)
        screenshot(window, "${tag}uit")
    }

    /** Controles in volledig scherm; op Windows via de Win32-vensterstand, elders via Compose. */
    private fun checkFullscreen(
        window: ComposeWindow, control: FullscreenController, state: WindowState, nav: Navigator,
    ) {
        check(control.active, "stand van de app: volledig scherm aan")
        check(nav.current is Screen.Player, "speler nog open")
        // Outside Windows, the Compose placement must be Fullscreen and the AWT bounds must equal
        // the screen bounds; the Win32 checks below are skipped.
        if (!AppDirs.isWindows) {
            check(state.placement == WindowPlacement.Fullscreen, "WindowState: Fullscreen (${state.placement})")
            val screen = window.graphicsConfiguration.bounds
            check(window.bounds == screen, "venster ${str(window.bounds)} bedekt het scherm ${str(screen)}")
            checkComposeMac(window)
            return
        }
        val h = Win32.hwndOf(window)
        if (h == null) { check(false, "venstergreep"); return }
        val ws = winState(window)
        if (ws == null) { check(false, "Win32-gegevens"); return }
        // Each style mask is the one its check message names (caption, thick frame, system menu
        // and min/max buttons); every masked bit must be cleared.
        check((ws.style and Win32Style.WS_CAPTION) == 0,
            "geen titelbalk (WS_CAPTION): ${Win32Style.describe(ws.style)}")
        check((ws.style and Win32Style.WS_THICKFRAME) == 0, "geen rand (WS_THICKFRAME)")
        check((ws.style and Win32Style.FRAME) == 0, "geen systeemmenu en min/max-knoppen")
        check((ws.exStyle and Win32Style.EDGES) == 0,
            "geen randjes in de uitgebreide stijl (${"0x%08X".format(ws.exStyle)})")
        check(!Win32Style.isZoomed(ws.style), "voor Windows niet gemaximaliseerd (randloos venster)")
        // The window must match the whole monitor rectangle, not the work area, so it also covers
        // the taskbar.
        check(ws.rect == ws.monitor,
            "GetWindowRect ${ws.rect} == rcMonitor ${ws.monitor} (ook over de taakbalk, werkruimte ${ws.work})")
        check(ws.client.width == ws.rect.width && ws.client.height == ws.rect.height,
            "binnenkant ${ws.client.width}x${ws.client.height} = heel venster")
        check(ws.insets == Insets(0, 0, 0, 0), "AWT-insets 0 (${str(ws.insets)})")
        // AWT sizes are in scaled units, so they are multiplied by scaleX before the comparison
        // with Win32 pixels. For example, 1280 × 1.5 = 1920, and up to 3 px difference is allowed
        // for rounding.
        val scale = window.graphicsConfiguration.defaultTransform.scaleX
        check(abs(window.width * scale - ws.rect.width) <= 3 && abs(window.height * scale - ws.rect.height) <= 3,
            "AWT-grootte ${window.width}x${window.height} × $scale volgt Windows")
        check(sizeMatches(composeSize.width, composeSize.height, ws.client.width, ws.client.height),
            "Compose-inhoud ${composeSize.width}x${composeSize.height} == venster " +
                "${ws.client.width}x${ws.client.height}")
        // On Windows the controller makes the window borderless by itself, so Compose's own
        // placement must not be Fullscreen.
        check(state.placement != WindowPlacement.Fullscreen, "Compose zelf niet in Fullscreen (${state.placement})")
        // A missing windows object counts as zero repairs.
        check((control.windows?.repairs ?: 0) == 0, "bewaker hoefde niets te herstellen (${control.windows?.repairs}x)")

        // kijken welk venster aan de randen van het scherm bovenop ligt
        val fg = Win32.foreground()
        // Hit-testing the screen edges only means something while this window is in the
        // foreground; otherwise the check is logged and skipped without a failure.
        if (fg != h) {
            stap("  let op: Kijkdoosje staat niet op de voorgrond; taakbalk-controle overgeslagen")
        } else {
            val m = ws.monitor
            // Four points just inside the monitor edges: bottom centre, both bottom corners and
            // top centre. For a monitor with left 0, top 0, width 1920, right 1920 and bottom
            // 1080, they are (960,1078), (2,1078), (1917,1078) and (960,2).
            val probes = listOf(
                Pair(m.left + m.width / 2, m.bottom - 2),
                Pair(m.left + 2, m.bottom - 2),
                Pair(m.right - 3, m.bottom - 2),
                Pair(m.left + m.width / 2, m.top + 2),
            )
            // Collects the root windows under the probe points, without nulls, without this window
            // itself and without duplicates.
            val foreign = probes.map { (x, y) -> Win32.rootAt(x, y) }
                .filterNotNull().filter { it != h }.distinct()
            val described = foreign.map { Win32.className(it) }
            // A taskbar class at an edge is a failure. No foreign window while still in the
            // foreground is a pass. Anything else is only a note, because another window took
            // focus.
            if (described.any { it == "Shell_TrayWnd" || it == "Shell_SecondaryTrayWnd" }) {
                check(false, "taakbalk en titelbalk niet zichtbaar: de taakbalk ligt over de rand van het scherm")
            } else if (foreign.isEmpty() && Win32.foreground() == h) {
                check(true, "taakbalk en titelbalk niet zichtbaar: rand van het scherm hoort bij Kijkdoosje")
            } else {
                stap("  let op: een ander venster (${described.joinToString()}) kwam naar voren; taakbalk-controle niet beslissend")
            }
        }
    }

    /** Controleert na volledig scherm uit dat de stand van vóór volledig scherm terug is. */
    private fun checkRestored(
        window: ComposeWindow, control: FullscreenController, state: WindowState, before: Before,
    ) {
        // The AWT and Compose state is compared with the snapshot first. Outside Windows, only the
        // content-size check follows.
        check(!control.active, "stand van de app: volledig scherm uit")
        check(state.placement == before.placement, "WindowState weer ${before.placement} (${state.placement})")
        check(window.bounds == before.bounds, "venster weer ${str(before.bounds)} (${str(window.bounds)})")
        check(window.insets == before.insets, "AWT-insets weer ${str(before.insets)} (${str(window.insets)})")
        if (!AppDirs.isWindows) { checkComposeMac(window); return }
        val b = before.win
        if (b == null) { check(false, "Win32-gegevens van vóór volledig scherm"); return }
        val ws = winState(window)
        if (ws == null) { check(false, "Win32-gegevens"); return }
        // Only the masked caption, frame and button bits must match the snapshot; other style bits
        // may differ.
        check((ws.style and Win32Style.FRAME) == (b.style and Win32Style.FRAME),
            "titelbalk, rand en knoppen terug: ${Win32Style.describe(ws.style)}")
        check((ws.exStyle and Win32Style.EDGES) ==
            (b.exStyle and Win32Style.EDGES),
            "randjes uitgebreide stijl terug (${"0x%08X".format(ws.exStyle)})")
        check(Win32Style.isZoomed(ws.style) == Win32Style.isZoomed(b.style),
            "gemaximaliseerd = ${Win32Style.isZoomed(b.style)}")
        // showCmd, the normal position, the window rectangle and the client rectangle must all
        // equal the values taken before fullscreen.
        check(ws.showCmd == b.showCmd, "plaatsing showCmd ${ws.showCmd} == ${b.showCmd}")
        check(ws.normal == b.normal, "gewone positie ${ws.normal} == ${b.normal}")
        check(ws.rect == b.rect, "GetWindowRect ${ws.rect} == ${b.rect}")
        check(ws.client == b.client, "binnenkant ${ws.client} == ${b.client}")
        check(sizeMatches(composeSize.width, composeSize.height, ws.client.width, ws.client.height),
            "Compose-inhoud ${composeSize.width}x${composeSize.height} == binnenkant " +
                "${ws.client.width}x${ws.client.height}")
    }

    /** Buiten Windows: de Compose-inhoud moet het inhoudsvlak van het venster vullen. */
    private fun checkComposeMac(window: ComposeWindow) {
        val scale = window.graphicsConfiguration.defaultTransform.scaleX
        // Converts the content pane size to pixels. For example, 1264 × 1.25 rounds to 1580 and is
        // then compared with the Compose size.
        val cw = (window.contentPane.width * scale).roundToInt()
        val ch = (window.contentPane.height * scale).roundToInt()
        check(sizeMatches(composeSize.width, composeSize.height, cw, ch),
            "Compose-inhoud ${composeSize.width}x${composeSize.height} == inhoudsvlak ${cw}x$ch")
    }

    // ---- meting --------------------------------------------------------------------------------

    private class Before(
        val placement: WindowPlacement, val bounds: Rectangle, val insets: Insets, val win: WinState?,
    )

    private data class WinState(
        val style: Int, val exStyle: Int,
        val rect: PxRect, val client: PxRect,
        val monitor: PxRect, val work: PxRect,
        val showCmd: Int, val normal: PxRect,
        val insets: Insets, val dpi: Int?,
    )

    /** Leest de Win32-vensterstand uit; null buiten Windows of als een gegeven ontbreekt. */
    private fun winState(window: ComposeWindow): WinState? {
        /**
         * Returns null as soon as any Win32 item is unavailable, and callers record that as a
         * failure.
         */
        if (!AppDirs.isWindows) return null
        val h = Win32.hwndOf(window) ?: return null
        val mon = Win32.monitorOf(h) ?: return null
        val wp = Win32.placement(h) ?: return null
        /**
         * The `?: return null` inside the arguments also abandons the whole state when the window
         * or client rectangle is missing.
         */
        return WinState(
            style = Win32.style(h),
            exStyle = Win32.exStyle(h),
            rect = Win32.windowRect(h) ?: return null,
            client = Win32.clientRect(h) ?: return null,
            monitor = mon.monitor, work = mon.work,
            showCmd = wp.showCmd,
            normal = Win32.toSaved(0, 0, wp).normal,
            insets = window.insets,
            dpi = Win32.dpi(h),
        )
    }

    /**
     * Captures the Compose placement, AWT bounds and insets, and the Win32 state (null off
     * Windows) at one moment, for later comparison.
     */
    private fun capture(window: ComposeWindow, state: WindowState): Before = Before(
        state.placement, window.bounds, window.insets, winState(window),
    )

    /** Of het venster na volledig scherm aan het hele scherm bedekt. */
    private fun onSettled(window: ComposeWindow): Boolean {
        // Outside Windows, the window has settled when its AWT bounds equal the screen; on
        // Windows, the Win32 rectangle must equal the monitor and the AWT insets must all be zero.
        if (!AppDirs.isWindows) return window.bounds == window.graphicsConfiguration.bounds
        val ws = winState(window) ?: return false
        return ws.rect == ws.monitor && window.insets == Insets(0, 0, 0, 0)
    }

    /**
     * Only the AWT and Compose state is compared here; the Win32 details are checked afterwards in
     * checkRestored.
     */
    private fun offSettled(window: ComposeWindow, state: WindowState, before: Before): Boolean =
        state.placement == before.placement && window.bounds == before.bounds && window.insets == before.insets

    private fun describe(window: ComposeWindow, state: WindowState): String {
        val gc = window.graphicsConfiguration
        val win = winState(window)
        // Win32 details are added only when winState returns data; otherwise the line shows AWT
        // and Compose only.
        val w = if (win != null)
            "; Win32: venster ${win.rect}, scherm ${win.monitor}, werkruimte ${win.work}, " +
                "dpi ${win.dpi ?: "?"}, showCmd ${win.showCmd}, stijl ${Win32Style.describe(win.style)}"
        else ""
        return "AWT ${str(window.bounds)} insets ${str(window.insets)} schaal ${gc.defaultTransform.scaleX}, " +
            "Compose ${state.placement} ${state.size.width.value.roundToInt()}x${state.size.height.value.roundToInt()}, " +
            "inhoud ${composeSize.width}x${composeSize.height}px$w"
    }

    private fun screenshot(window: ComposeWindow, name: String) {
        // Without a prefix no screenshot is taken at all.
        val prefix = shotPrefix ?: return
        try {
            val bounds = window.graphicsConfiguration.bounds
            // Takes a multi-resolution capture of the screen and keeps the widest variant, which
            // on a scaled display is the one at full pixel size.
            val cap = Robot().createMultiResolutionScreenCapture(bounds)
            val img = cap.resolutionVariants.maxByOrNull { it.getWidth(null) } ?: return
            // A variant that is not already a BufferedImage is drawn into a new RGB image, so that
            // ImageIO can write it.
            val bi = img as? BufferedImage ?: BufferedImage(
                img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB).also {
                val g = it.createGraphics(); g.drawImage(img, 0, 0, null); g.dispose()
            }
            val out = File("$prefix-$name.png")
            ImageIO.write(bi, "png", out)
            stap("  schermafbeelding: ${out.name} (${bi.width}x${bi.height})")
        } catch (t: Throwable) {
            // A failed screenshot is only logged and never added to failures.
            stap("  schermafbeelding $name mislukt: ${t.javaClass.simpleName}: ${t.message}")
        }
    }

    /**
     * Polls every 100 ms until the deadline; a 10_000 ms limit gives about 100 tries. One final
     * check after the loop counts a condition that became true during the last delay.
     */
    private suspend fun waitFor(ms: Long, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            if (cond()) return true
            delay(100)
        }
        return cond()
    }

    private fun str(r: Rectangle) = "(${r.x},${r.y}) ${r.width}x${r.height}"
    /**
     * Insets are printed in the order top/left/bottom/right.
     */
    private fun str(i: Insets) = "${i.top}/${i.left}/${i.bottom}/${i.right}"
}

/*
 * Runs the fullscreen self test with real video playback. It silences output, optionally tees
 * output to a file, checks that the test video exists, points the data directory at a fresh temp
 * folder and arms a watchdog. It then opens the main window with the test and passes the result on
 * to finishAfterWindow.
 */
/**
 * Native zelftest mét video: de speler draait in het echt in volledig scherm met het
 * testbestand uit de projectmap.
 */
fun fullscreenSelfTestMain(args: List<String>) {
    // Stilte voor de hele zelftestsessie.
    System.setProperty("kijkdoos.stil", "1")

    // A missing or blank first argument means no tee.
    args.getOrNull(0)?.takeIf { it.isNotBlank() }?.let { teeOutput(File(it)) }
    // Optioneel: waar de tussenstanden (screenshots) van deze ene zelftest naartoe gaan.
    val shotPrefix = args.getOrNull(1)?.takeIf { it.isNotBlank() }

    // The path is resolved against the working directory, so the video is only found when the test
    // starts from the project folder.
    val video = File(System.getProperty("user.dir"), "packaging/selftest.mkv").absoluteFile
    if (!video.isFile) {
        println("Testbestand niet gevonden: ${video.path} (start de zelftest vanuit de projectmap)")
        stopSelfTest(2)
    }

    val dataDir = Files.createTempDirectory("kijkdoos-volledig").toFile()
    System.setProperty("kijkdoos.dataDir", dataDir.absolutePath)

    // Waakhond: meldt een vastgelopen zelftest, dumpt de threads en stopt.
    Thread {
        try {
            // After 210 000 ms (3.5 minutes) the test counts as hung and exits with code 3, where
            // a missing video exits with 2. The thread is a daemon, so it never keeps a finished
            // run alive.
            Thread.sleep(210_000)
            println("ZELFTEST VASTGELOPEN")
            dumpThreads()
            dataDir.deleteRecursively()
            stopSelfTest(3)
        } catch (e: InterruptedException) {
            // Onderbroken: niets te melden.
        }
    }.apply { isDaemon = true; name = "zelftest-waakhond" }.start()

    Repo.init()
    preloadVlc()

    val test = FullscreenSelfTest(video, shotPrefix)

    runMainWindow(null, null, test)
    // The cleanup block runs only after the window closes.
    finishAfterWindow(test.result) {
        // Pas na het venster de tijdelijke map opruimen.
        dataDir.deleteRecursively()
    }
}
