/*
 * Starts the desktop app and, depending on the first command-line flag, runs one of several
 * headless self-tests or snapshot renders instead. On a normal start, main takes a single-instance
 * file lock, initialises Repo and the updater, and runs the Compose window until it closes. It
 * then hands off to finishAfterWindow and endProcess, which wait briefly for player and DLNA work,
 * answer a pending macOS quit request and end the JVM. The window keeps the last floating size in
 * Compose state and writes it through Repo on every exit path. The self-tests share teeOutput,
 * dumpThreads and stopSelfTest, and each has a watchdog thread that force-ends the process if it
 * hangs.
 */
package nl.lorreria.kijkdoos

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import java.awt.Dimension
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.swing.JOptionPane
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import nl.lorreria.kijkdoos.data.AppDirs
import nl.lorreria.kijkdoos.data.ContentType
import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.Tile
import nl.lorreria.kijkdoos.player.VlcEngine
import nl.lorreria.kijkdoos.player.VlcRuntime
import nl.lorreria.kijkdoos.player.dlna.DlnaRuntime
import nl.lorreria.kijkdoos.player.dlna.DlnaSelfTest
import nl.lorreria.kijkdoos.ui.HomeUiState
import nl.lorreria.kijkdoos.ui.KijkdoosApp
import nl.lorreria.kijkdoos.ui.Navigator
import nl.lorreria.kijkdoos.ui.Screen
import nl.lorreria.kijkdoos.ui.player.LocalPlayerEngineProbe
import nl.lorreria.kijkdoos.ui.player.PlayerPanel
import nl.lorreria.kijkdoos.ui.player.PlayerScreen
import nl.lorreria.kijkdoos.ui.theme.KijkdoosTheme
import nl.lorreria.kijkdoos.update.BuildInfo
import nl.lorreria.kijkdoos.update.Kanaal
import nl.lorreria.kijkdoos.update.Updater
import nl.lorreria.kijkdoos.window.FullscreenController
import nl.lorreria.kijkdoos.window.SavedWindow
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

// Houdt het lock op het lock-bestand vast zolang het proces draait.
private var instanceLock: FileLock? = null

/**
 * Exit code that main passes to finishAfterWindow once the window and the updater have finished;
 * volatile so a value written on another thread is visible to the main thread.
 */
@Volatile internal var updateExitCode: Int = 0

/**
 * Chooses the first screen: Home when Repo already holds a session, otherwise Login.
 */
private fun startScreen(): Screen =
    if (Repo.session != null) Screen.Home else Screen.Login

/**
 * The order matters: the tool flags return before the lock is taken or Repo is touched, while
 * --update-selftest falls through into the normal start after its own setup.
 */
fun main(args: Array<String>) {
    // Hulpprogramma's en zelftests via de eerste opdrachtregelvlag.
    if (args.firstOrNull() == "--snapshot") { snapshotMain(args.drop(1)); return }
    if (args.firstOrNull() == "--vlc-selftest") { vlcSelfTest(args.drop(1)); return }
    if (args.firstOrNull() == "--dlna-selftest") { dlnaSelfTest(args.drop(1)); return }
    if (args.firstOrNull() == "--fullscreen-selftest") { fullscreenSelfTestMain(args.drop(1)); return }
    // Only the update self-test continues into the real window; it also changes how Updater.start
    // and the window behave further down.
    val updateSelftest = args.firstOrNull() == "--update-selftest"
    if (updateSelftest) startUpdateSelftest(args.getOrNull(1))
    // macOS: vang Cmd+Q af zodat de vensters netjes sluiten.
    installMacQuitHandler()
    // Eén instantie tegelijk: lukt het lock op het lock-bestand niet, dan
    // draait er al een Kijkdoosje en stoppen we na een melding.
    instanceLock = try {
        // The lock file lives in the data directory, so two processes share one lock only if they
        // resolve the same AppDirs.data.
        val lock = lockInstance(AppDirs.data)
        if (lock == null) {
            // Een top-level functie is geen Compose-context: gebruik een Swing-dialoog.
            JOptionPane.showMessageDialog(
                null,
                "Kijkdoosje is al geopend.",
                "Kijkdoosje", JOptionPane.INFORMATION_MESSAGE,
            )
            // A second instance stops here with exit code 0, before Repo.init, so it never touches
            // the shared data.
            exitProcess(0)
        }
        lock
    } catch (_: IOException) {
        // If the lock file cannot be opened or locked, instanceLock stays null and startup
        // continues without the single-instance check.
        null
    } catch (_: OverlappingFileLockException) {
        null
    }
    // Repo.init runs only after the lock check, so a refused second instance leaves the repository
    // alone.
    Repo.init()
    Updater.start(updateSelftest)
    if (BuildInfo.kanaal == Kanaal.TEST) noteTestStart()
    preloadVlc()
    // decode may return null; runMainWindow then falls back to a maximized window at the default
    // size.
    val saved = SavedWindow.decode(Repo.lastWindow)
    // Opnamemodus: sluit het venster na N seconden vanzelf (vlag --sluit-na N).
    val closeAfter = args.indexOf("--sluit-na").takeIf { it >= 0 }
        ?.let { args.getOrNull(it + 1)?.toIntOrNull() }
    // Blocks until the Compose application exits; the application is created with
    // exitProcessOnExit off, so control returns here for the shutdown steps.
    runMainWindow(saved, closeAfter, selfTest = null, updateSelftest = updateSelftest)
    // Na het sluiten van het venster rondt de updater af en bepaalt hij de uitgangscode.
    Updater.bijAfsluiten()
    finishAfterWindow(updateExitCode)
}

// Het lock op `kijkdoos.lock` in [dir]; null als een ander proces het al heeft.
internal fun lockInstance(dir: File): FileLock? {
    val lockPath = File(dir, "kijkdoos.lock").toPath()
    val channel = FileChannel.open(lockPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
    // tryLock returns null without waiting when another process holds the lock; the channel of
    // a successful lock is never closed, so the lock lasts until the process ends.
    return channel.tryLock() ?: run { channel.close(); null }
}

// Laad libVLC alvast op de VLC-draad, zodat de speler later sneller start.
fun preloadVlc() {
    // Reading factory inside a task on the VLC executor makes its first evaluation happen on that
    // thread rather than on the caller's thread.
    VlcRuntime.executor.execute { VlcRuntime.factory }
}

/**
 * Shared by the normal start and the full-screen self-test; when selfTest is non-null it supplies
 * the navigator, gets the window to drive, and the UI's own exit callback is withheld.
 */
fun runMainWindow(
    saved: SavedWindow?,
    closeAfter: Int?,
    selfTest: FullscreenSelfTest?,
    updateSelftest: Boolean = false,
) {
    // exitProcessOnExit = false lets exitApplication return to the caller instead of ending the
    // JVM, so main can still run the updater and finishAfterWindow.
    application(exitProcessOnExit = false) {
        // No saved state, or a saved maximized window, gives Maximized; only a saved non-maximized
        // window starts floating, at its saved size or 1400 by 860 dp.
        val windowState = rememberWindowState(
            placement = if (saved != null && !saved.maximized) WindowPlacement.Floating else WindowPlacement.Maximized,
            size = DpSize((saved?.width ?: 1400).dp, (saved?.height ?: 860).dp),
        )
        // remember keeps one navigator, home state and full-screen controller across
        // recompositions, so navigation and toggles survive window changes.
        val nav = remember { selfTest?.navigator() ?: Navigator(startScreen()) }
        val home = remember { HomeUiState() }
        val fullscreenControl = remember { FullscreenController(windowState) }
        val fullscreen = fullscreenControl.active
        val icon = remember { BitmapPainter(loadAppIcon()) }
        // Laatst bekende afmeting van het zwevende venster; die wordt bewaard.
        val floating = remember {
            // Seeded with the same size as the window state, so a window that is never resized
            // still saves sensible floating dimensions.
            mutableStateOf(DpSize((saved?.width ?: 1400).dp, (saved?.height ?: 860).dp))
        }
        val app = this

        LaunchedEffect(windowState) {
            // Only floating sizes outside full screen are recorded, so a maximized or full-screen
            // size never overwrites the floating size that gets saved.
            watchWindowPlacement(windowState, fullscreenControl, floating)
        }
        val onPlayer = nav.current is Screen.Player
        // Keyed on whether the player is shown; navigating away from the player while in full
        // screen ends full screen.
        LaunchedEffect(onPlayer) { releaseFullscreenIfNotPlayer(onPlayer, fullscreenControl) }
        if (updateSelftest) {
            // In the update self-test the window closes itself as soon as the updater reports that
            // the test is finished; a failing test closes it with its own exit code.
            LaunchedEffect(Unit) {
                installZelftestExitHook(app)
                Updater.wachtOpZelftest()
                exitApplication()
            }
        }
        if (closeAfter != null) {
            LaunchedEffect(Unit) { closeAfterDelay(closeAfter, app, windowState, fullscreenControl, floating) }
        }
        Window(
            onCloseRequest = {
                saveWindow(windowState, fullscreenControl, floating)
                exitApplication()
            },
            state = windowState,
            title = "Kijkdoosje",
            icon = icon,
            onKeyEvent = remember(nav) { EscapeKeyHandler(nav) },
        ) {
            val minimum = Dimension(SavedWindow.MIN_WIDTH, SavedWindow.MIN_HEIGHT)
            // Full screen leaves the minimum size untouched; outside it the minimum is set only
            // when it is unset or differs, so an unchanged window is not written to on every
            // recomposition.
            if (!fullscreenControl.active && (!window.isMinimumSizeSet || window.minimumSize != minimum)) {
                window.minimumSize = minimum
            }
            // The controller is bound to the AWT window for as long as it exists and released when
            // the window is disposed.
            DisposableEffect(window) {
                fullscreenControl.attach(window)
                FullscreenDetacher(fullscreenControl)
            }
            if (selfTest != null) {
                // The self-test drives the real window and navigator, then saves the state and
                // exits through the same path as a normal close.
                LaunchedEffect(selfTest) {
                    runSelfTestThenExit(selfTest, this@Window, fullscreenControl, windowState, nav, app, floating)
                }
            }
            KijkdoosTheme {
                // Wrapped in a lambda so the same app tree can be placed either directly or inside
                // the self-test's provider and measuring box.
                val content = @androidx.compose.runtime.Composable {
                    KijkdoosApp(
                        nav,
                        home,
                        fullscreen,
                        { fullscreenControl.toggle() },
                        if (selfTest == null) {
                            {
                                saveWindow(windowState, fullscreenControl, floating)
                                exitApplication()
                            }
                        } else {
                            // During a self-test the app receives no exit callback, so only the
                            // test itself can close the window.
                            null
                        },
                    )
                }
                if (selfTest == null) {
                    content()
                } else {
                    // Self-tests get their engine probe through the composition local and learn
                    // the measured size of the content area through composeSize.
                    CompositionLocalProvider(LocalPlayerEngineProbe provides selfTest.engineProbe) {
                        Box(Modifier.fillMaxSize().onSizeChanged { selfTest.composeSize = it }) {
                            content()
                        }
                    }
                }
            }
        }
    }
}

// Bewaar de venstertoestand (afmeting, plaatsing en volledig scherm).
internal fun saveWindow(windowState: WindowState, fullscreenControl: FullscreenController, floating: MutableState<DpSize>) {
    // toSave may return null, in which case nothing is written and the previously stored
    // window state is kept.
    val toSave = SavedWindow.toSave(floating.value, windowState.placement, fullscreenControl.active)
        ?: return
    Repo.lastWindow = toSave.encode()
}

// macOS vraagt via deze handler toestemming om te stoppen. Op andere
// systemen blijft `pendingQuit` `null`.
@Volatile private var pendingQuit: java.awt.desktop.QuitResponse? = null

/**
 * Does nothing outside macOS, or where the desktop API or the quit-handler action is unavailable;
 * runCatching swallows any failure from that API.
 */
private fun installMacQuitHandler() {
    if ("mac" !in System.getProperty("os.name", "").lowercase()) return
    runCatching {
        if (!java.awt.Desktop.isDesktopSupported()) return
        val desktop = java.awt.Desktop.getDesktop()
        if (!desktop.isSupported(java.awt.Desktop.Action.APP_QUIT_HANDLER)) return
        desktop.setQuitHandler { _, response ->
            // Vangnet: eindigt het nette afsluiten niet binnen 10 s, dan alsnog stoppen.
            val bewaakt = pendingQuit == null
            pendingQuit = response
            if (bewaakt) {
                // The fallback thread answers the first request after 10 seconds if the normal
                // shutdown has not ended the process by then; as a daemon it does not keep the JVM
                // alive.
                Thread {
                    try {
                        Thread.sleep(10_000)
                    } catch (_: InterruptedException) {
                        return@Thread
                    }
                    println("[Kijkdoos] afsluiten duurde te lang; nu toch afsluiten")
                    response.performQuit()
                }.apply {
                    isDaemon = true
                    name = "kijkdoos-afsluitvangnet"
                    start()
                }
            }
            // With no displayable frames there is nothing to close, so the quit is allowed
            // immediately.
            val frames = java.awt.Frame.getFrames().filter { it.isDisplayable }
            if (frames.isEmpty()) {
                response.performQuit()
            } else {
                // Sluit zoals het venster-kruisje, zodat de gewone afsluitroute loopt.
                val queue = java.awt.Toolkit.getDefaultToolkit().systemEventQueue
                // Posting WINDOW_CLOSING triggers the window's onCloseRequest, which saves the
                // state and exits the application, so main then reaches finishAfterWindow and
                // performQuit.
                frames.forEach { frame ->
                    queue.postEvent(
                        java.awt.event.WindowEvent(
                            frame,
                            java.awt.event.WindowEvent.WINDOW_CLOSING,
                        ),
                    )
                }
            }
        }
    }
}

private fun loadAppIcon(): androidx.compose.ui.graphics.ImageBitmap {
    // The !! makes a missing icon.png resource fail at startup with a NullPointerException.
    val stream = Thread.currentThread().contextClassLoader.getResourceAsStream("icon.png")!!
    return stream.use { loadImageBitmap(it) }
}

/**
 * Ends the process after the window has closed: the waits are bounded (3 s for the VLC executor, 4
 * s passed to DlnaRuntime.flush), cleanup errors are ignored, and the function never returns.
 */
fun finishAfterWindow(code: Int, cleanup: () -> Unit = {}): Nothing {
    // Wacht kort tot het werk op de VLC-draad klaar is.
    runCatching { VlcRuntime.executor.submit {}.get(3, TimeUnit.SECONDS) }
    DlnaRuntime.flush(4_000)
    runCatching { cleanup() }
    println("[Kijkdoos] afgesloten")
    // Wacht macOS op toestemming om te stoppen, geef die dan nu.
    pendingQuit?.performQuit()
    endProcess(code)
}

/**
 * Never returns. Output is flushed first because each of the following exits can end the JVM
 * abruptly.
 */
fun endProcess(code: Int, hard: Boolean = false): Nothing {
    System.out.flush()
    System.err.flush()
    val os = System.getProperty("os.name").lowercase()
    // Op Windows het proces direct beëindigen via JNA.
    if ("win" in os) {
        runCatching {
            val k32 = com.sun.jna.platform.win32.Kernel32.INSTANCE
            k32.TerminateProcess(k32.GetCurrentProcess(), code)
        }
    }
    // Hard stoppen slaat shutdown-hooks over.
    if (hard) Runtime.getRuntime().halt(code)
    // The default route runs the shutdown hooks, for example the one that removes the snapshot
    // temp directory.
    kotlin.system.exitProcess(code)
}

// =====================================================================
// Zelftests en snapshots: `--vlc-selftest`, `--dlna-selftest` en `--snapshot`.
// =====================================================================

private fun vlcSelfTest(args: List<String>) {
    System.setProperty("kijkdoos.stil", "1")
    args.getOrNull(2)?.let { teeOutput(File(it)) }
    val media = args.getOrNull(0)?.let(::File)
    val seconds = args.getOrNull(1)?.toIntOrNull() ?: 8
    if (media == null || !media.isFile) {
        println("Gebruik: --vlc-selftest <lokaal bestand> <seconden> [logbestand]  (bestand niet gevonden: ${args.getOrNull(0)})")
        // stopSelfTest returns Nothing, which is why media is known to be non-null after this
        // check.
        stopSelfTest(2)
    }
    val t0 = System.currentTimeMillis()
    fun step(s: String) = println("[${System.currentTimeMillis() - t0} ms] $s")
    step("zelftest: ${System.getProperty("os.name")} ${System.getProperty("os.arch")}, Java ${System.getProperty("java.version")}")
    step("resources: ${System.getProperty("compose.application.resources.dir") ?: "-"}")
    // Waakhond: de zelftest mag niet blijven hangen.
    Thread {
        try {
            // The watchdog allows the playback time plus 90 seconds; with the default of 8 it
            // fires after 98 s, dumps the threads and exits with code 3.
            Thread.sleep((seconds + 90) * 1000L)
            step("ZELFTEST VASTGELOPEN")
            dumpThreads()
            stopSelfTest(3)
        } catch (_: InterruptedException) {}
    }.apply { isDaemon = true; name = "zelftest-waakhond"; start() }
    step("stap 1: libVLC laden")
    val loaded = try {
        // Loading is done on the VLC executor and limited to 90 seconds; a timeout dumps the
        // threads and exits with code 4.
        VlcRuntime.executor.submit<Boolean> { VlcRuntime.factory.isSuccess }.get(90, TimeUnit.SECONDS)
    } catch (e: TimeoutException) {
        step("libVLC laden duurt langer dan 90 s")
        dumpThreads()
        stopSelfTest(4)
    }
    step("stap 1 klaar: ${if (loaded) VlcRuntime.source else "VLC NIET GELADEN"}")
    if (!loaded) {
        println("ZELFTEST MISLUKT (VLC niet te laden)")
        stopSelfTest(1)
    }
    val engine = VlcEngine()
    // Telt de getekende frames via de frameteller van de speler.
    val frames = java.util.concurrent.atomic.AtomicLong()
    // Polls frameTick every 5 ms and adds the difference since the last reading, so frames that
    // advance between polls are still counted.
    val counter = Thread {
        var last = engine.frameTick.value
        while (true) {
            try {
                val now = engine.frameTick.value
                if (now != last) { frames.addAndGet(now - last); last = now }
                Thread.sleep(5)
            } catch (_: InterruptedException) { break }
        }
    }.apply { isDaemon = true; start() }
    step("stap 2: afspelen ${media.name}")
    val start = System.currentTimeMillis()
    var firstFrameMs = -1L
    engine.play(media.absolutePath)
    // Playback is watched until the deadline, or until the engine reports that it is unavailable
    // or in error, whichever comes first.
    val deadline = start + seconds * 1000L
    while (System.currentTimeMillis() < deadline &&
        !engine.unavailable.value && !engine.error.value
    ) {
        // The time to the first picture is recorded once at least 3 frames have been counted; if
        // that never happens it prints as "-".
        if (firstFrameMs < 0 && frames.get() >= 3) firstFrameMs = System.currentTimeMillis() - start
        Thread.sleep(20)
    }
    step("stap 3: gegevens ophalen")
    val mislukt = engine.unavailable.value || engine.error.value
    val stats = runBlocking {
        // withTimeoutOrNull limits the stats call to 10 seconds; on timeout stats is null and the
        // size line notes that the data came too late.
        kotlinx.coroutines.withTimeoutOrNull(10_000) { fetchVlcStats(engine) }
    }
    println("libVLC: ${VlcRuntime.source}")
    println("speelt: ${engine.playing.value}  video: ${engine.hasVideo.value}  lengte: ${engine.length.value} ms  tijd: ${engine.time.value} ms  fout: ${engine.error.value}")
    println("frames getekend: ${frames.get()}  (beeld loopt na ${if (firstFrameMs >= 0) "$firstFrameMs ms" else "-"})")
    println("beeldgrootte: ${stats?.width}x${stats?.height}${if (stats == null) " (gegevens niet op tijd)" else ""}")
    println("audiosporen: ${engine.audioTracks.value.joinToString { it.label }.ifEmpty { "geen" }}")
    println("ondertitels: ${engine.subtitleTracks.value.joinToString { it.label }.ifEmpty { "geen" }}")
    // Passing requires no failure, a player that is still playing at the end, and at least one
    // counted frame.
    val ok = !mislukt && engine.playing.value && frames.get() > 0
    counter.interrupt()
    step("stap 4: vrijgeven")
    // Vrijgeven op een eigen draad, begrensd op 10 s.
    val releaser = Thread { engine.release() }.apply { isDaemon = true; start() }
    releaser.join(10_000)
    if (releaser.isAlive) step("vrijgeven duurt langer dan 10 s (genegeerd)")
    println(if (ok) "ZELFTEST GESLAAGD" else "ZELFTEST MISLUKT")
    // Exit codes: 0 passed, 1 failed or VLC not loaded, 2 bad arguments, 3 watchdog, 4 loading
    // timeout.
    stopSelfTest(if (ok) 0 else 1)
}

// Stuur standaard- en foutuitvoer ook naar een logbestand (aanvullend).
fun teeOutput(file: File) {
    runCatching {
        // Opens the log in append mode; if opening fails, runCatching leaves the output streams
        // unchanged.
        val logStream = FileOutputStream(file, true)
        val original = System.out
        val tee = object : java.io.OutputStream() {
            override fun write(b: Int) { original.write(b); logStream.write(b) }
            override fun write(b: ByteArray, off: Int, len: Int) { original.write(b, off, len); logStream.write(b, off, len) }
            override fun flush() { original.flush(); logStream.flush() }
        }
        // Autoflush makes every println reach both the console and the file at once, and standard
        // error is sent through the same stream.
        val stream = java.io.PrintStream(tee, true, Charsets.UTF_8)
        System.setOut(stream)
        System.setErr(stream)
    }
}

// Toon de stapels van alle draden, zonder de vaste JVM-draden.
fun dumpThreads() {
    for ((thread, stack) in Thread.getAllStackTraces()) {
        // Skips the JVM's housekeeping threads by name prefix; each remaining thread prints with
        // at most 30 stack frames.
        if (thread.name.startsWith("Reference") || thread.name.startsWith("Finalizer") ||
            thread.name.startsWith("Signal") || thread.name.startsWith("Common-Cleaner")
        ) continue
        println("-- draad ${thread.name} (${thread.state})")
        stack.take(30).forEach { println("     at $it") }
    }
}

/**
 * All self-tests stop hard, so shutdown hooks are skipped and a stuck hook cannot keep the test
 * alive.
 */
fun stopSelfTest(code: Int): Nothing = endProcess(code, hard = true)

private fun dlnaSelfTest(args: List<String>) {
    System.setProperty("kijkdoos.stil", "1")
    // Here the log file is the fourth argument; the first three are passed on to DlnaSelfTest.run.
    args.getOrNull(3)?.let { teeOutput(File(it)) }
    // Een tijdelijke gegevensmap, zodat de zelftest de echte gegevens niet raakt.
    val tmp = Files.createTempDirectory("kijkdoos-dlna").toFile()
    // Set before the test runs so that whatever reads kijkdoos.dataDir during the test uses the
    // temporary folder.
    System.setProperty("kijkdoos.dataDir", tmp.absolutePath)
    val code = try {
        DlnaSelfTest.run(args)
    } catch (e: Exception) {
        println("DLNA-ZELFTEST MISLUKT: ${e.javaClass.simpleName}")
        1
    }
    tmp.deleteRecursively()
    stopSelfTest(code)
}

/**
 * Renders one screen off-screen to PNG; the argument is the screen spec and an optional output
 * path, and without a path the PNG bytes go to standard output.
 */
private fun snapshotMain(args: List<String>) {
    val what = args.firstOrNull() ?: run {
        System.err.println("Gebruik: --snapshot <login|home-films|home-series|home-live|home-live-4k|movie:<id>|show:<id>|guide:<streamId>|items:<films|series|live>:<categorie-id>|player:<lokaal bestand>[:menu|:info|:tracks|:cast|:castflow]> [uitvoer.png]")
        exitProcess(2)
    }
    // Unknown specs are rejected with exit code 2 before any temp folder is created or Repo is
    // initialised.
    val known = what == "login" ||
        what in setOf("home-films", "home-series", "home-live", "home-live-4k", "home-favorieten", "home-account") ||
        listOf("movie:", "show:", "guide:", "items:", "player:").any { what.startsWith(it) }
    if (!known) {
        System.err.println("Onbekend scherm: $what")
        exitProcess(2)
    }
    val outFile = args.getOrNull(1)?.let(::File)
    // ":castflow" is stripped before parsePlayerSnapshot, which only knows the other panel
    // suffixes.
    val castFlow = what.startsWith("player:") && what.endsWith(":castflow")
    val player = if (what.startsWith("player:")) {
        parsePlayerSnapshot(what.removePrefix("player:").removeSuffix(":castflow"))
    } else {
        null
    }
    // Draai met een lege, tijdelijke thuis- en gegevensmap.
    val tmpHome = Files.createTempDirectory("kijkdoos-snap").toFile()
    // The shutdown hook removes the temp folder even if the process leaves through exitProcess
    // before the explicit cleanup at the end.
    Runtime.getRuntime().addShutdownHook(Thread { tmpHome.deleteRecursively() })
    // Both the home directory and the data directory point to the fresh temp folder, so the
    // snapshot starts without saved sessions or settings.
    System.setProperty("user.home", tmpHome.absolutePath)
    System.setProperty("kijkdoos.dataDir", tmpHome.absolutePath)
    Repo.init()
    if (player != null) {
        if (castFlow) {
            snapshotCastFlow(player.first, outFile, tmpHome)
        } else {
            snapshotPlayer(player.first, player.second, outFile, tmpHome)
        }
        return
    }
    if (what != "login") {
        // Every screen except login needs a session, which is built from three environment
        // variables; if any of them is missing or blank, the run stops with code 2.
        val server = System.getenv("KD_SERVER")
        val user = System.getenv("KD_USER")
        val pass = System.getenv("KD_PASS")
        if (server.isNullOrBlank() || user.isNullOrBlank() || pass.isNullOrBlank()) {
            System.err.println("KD_SERVER/KD_USER/KD_PASS ontbreken in de omgeving (source .env.local eerst).")
            exitProcess(2)
        }
        runBlocking { Repo.login(server, user, pass) }
    }
    val home = HomeUiState()
    val nav = Navigator(if (what == "login") Screen.Login else Screen.Home)
    when {
        // The home tabs are numbered 0 films, 1 series, 2 live, 3 favourites, 4 account;
        // home-live-4k is tab 2 with the UHD-only live filter switched on.
        what == "home-films" -> home.tab = 0
        what == "home-series" -> home.tab = 1
        what == "home-live" -> home.tab = 2
        what == "home-live-4k" -> {
            Repo.liveUhdOnly = true
            home.tab = 2
        }
        what.startsWith("items:") -> {
            // "items:films:12" gives kind "films" and id "12"; "items:live" gives an empty id.
            val (kind, id) = what.removePrefix("items:").split(':', limit = 2)
                .let { it[0] to it.getOrElse(1) { "" } }
            val type = when (kind) {
                "series" -> ContentType.SERIES
                "live" -> ContentType.LIVE
                "films" -> ContentType.MOVIES
                else -> {
                    System.err.println("Onbekende soort: $kind (films, series of live)")
                    exitProcess(2)
                }
            }
            // The id "uhd" gets a fixed title for films and series; any other non-UHD id is looked
            // up among the type's categories, falling back to "Categorie <id>", and the remaining
            // UHD categories get the fixed live title.
            val title = when {
                id == "uhd" && type == ContentType.MOVIES -> "4K-films"
                id == "uhd" && type == ContentType.SERIES -> "4K-series"
                !Repo.isUhdCategory(id) ->
                    runBlocking { Repo.categories(type) }.firstOrNull { it.id == id }?.name ?: "Categorie $id"
                else -> "Nederlandse zenders in 4K en hoger"
            }
            nav.go(Screen.Items(type, id, title))
        }
        what == "home-favorieten" -> home.tab = 3
        what == "home-account" -> home.tab = 4
        what.startsWith("movie:") -> nav.go(Screen.Movie(what.removePrefix("movie:")))
        what.startsWith("show:") -> nav.go(Screen.Show(what.removePrefix("show:")))
        what.startsWith("guide:") -> {
            val id = what.removePrefix("guide:")
            // A channel that is not in the archive list still gets a guide, built from a Tile whose
            // id is the stream id.
            val tile = runBlocking { Repo.archiveChannels() }.firstOrNull { it.id == id }
                ?: Tile(id, "Zender $id", null, null)
            Repo.guideChannel = tile
            nav.go(Screen.Guide(tile))
        }
        what != "login" -> {
            System.err.println("Onbekend scherm: $what")
            exitProcess(2)
        }
    }
    // The render time defaults to 14 seconds; the height defaults to 1000 and is clamped to
    // 600..6000, so 8000 becomes 6000.
    val seconds = System.getenv("KD_SNAPSHOT_SECONDS")?.toIntOrNull() ?: 14
    val height = System.getenv("KD_SNAPSHOT_HEIGHT")?.toIntOrNull()?.coerceIn(600, 6000) ?: 1000
    // A fixed 1600-pixel width at density 1, so one dp equals one pixel in the output.
    val scene = ImageComposeScene(1600, height, Density(1f)) {
        KijkdoosTheme {
            KijkdoosApp(nav, home, false, {})
        }
    }
    // Laat het scherm een vaste tijd lopen zodat gegevens en plaatjes binnenkomen.
    val start = System.nanoTime()
    val end = start + seconds * 1_000_000_000L
    while (System.nanoTime() < end) {
        // Each render receives the real elapsed nanoseconds, so animations and loaded data
        // progress; at 200 ms per pass, 14 seconds gives about 70 renders.
        scene.render(System.nanoTime() - start)
        Thread.sleep(200)
    }
    val image = scene.render(System.nanoTime() - start)
    // The PNG encoding is assumed to succeed; a null result throws here.
    val png = image.encodeToData(EncodedImageFormat.PNG)!!.bytes
    scene.close()
    if (outFile != null) {
        outFile.writeBytes(png)
    } else {
        System.out.write(png)
        System.out.flush()
    }
    tmpHome.deleteRecursively()
    exitProcess(0)
}

// Splits `<bestand>[:paneel]`; alleen een bestaand lokaal bestand is toegestaan.
private fun parsePlayerSnapshot(spec: String): Pair<File, PlayerPanel> {
    // Only these four suffixes are recognised; anything else keeps the whole spec as the path and
    // selects no panel.
    val panels = mapOf(
        ":menu" to PlayerPanel.Menu,
        ":info" to PlayerPanel.Info,
        ":tracks" to PlayerPanel.Tracks,
        ":cast" to PlayerPanel.Cast,
    )
    // For example, "clip.mp4:info" gives the path "clip.mp4" and the Info panel.
    val suffix = panels.keys.firstOrNull { spec.endsWith(it) }
    val path = if (suffix != null) spec.removeSuffix(suffix) else spec
    val panel = suffix?.let { panels.getValue(it) } ?: PlayerPanel.None
    // Anything that starts with "http" or contains "://" is rejected with code 2 before any file
    // check is made.
    if (path.trim().startsWith("http", ignoreCase = true) || "://" in path) {
        System.err.println("Geweigerd: de speler-snapshot speelt alleen een lokaal bestand, nooit een URL of stream.")
        exitProcess(2)
    }
    val file = File(path)
    if (!file.isFile) {
        System.err.println("Geen lokaal bestand: $path")
        exitProcess(2)
    }
    // Returned as an absolute path, so the player receives the same location no matter where it is
    // later used.
    return file.absoluteFile to panel
}

private fun snapshotPlayer(file: File, panel: PlayerPanel, outFile: File?, tmpHome: File) {
    System.setProperty("kijkdoos.stil", "1")
    // Without an output path standard output carries the PNG alone, so status lines go to
    // standard error.
    val pngOut = System.out
    if (outFile == null) System.setOut(System.err)
    // Logging in is only attempted for the menu panel, which needs server data; without
    // credentials the snapshot still runs, with an empty menu.
    if (panel == PlayerPanel.Menu) {
        val server = System.getenv("KD_SERVER")
        val user = System.getenv("KD_USER")
        val pass = System.getenv("KD_PASS")
        if (!server.isNullOrBlank() && !user.isNullOrBlank() && !pass.isNullOrBlank()) {
            runBlocking { Repo.login(server, user, pass) }
        } else {
            System.err.println("Let op: geen KD_SERVER/KD_USER/KD_PASS, het menu blijft leeg.")
        }
    }
    val scene = ImageComposeScene(1600, 1000, Density(1f)) {
        KijkdoosTheme {
            PlayerScreen(file.absolutePath, file.nameWithoutExtension, false, "", {}, panel = panel)
        }
    }
    // Bij het gewone beeld en het infopaneel de muis laten bewegen, zodat de bediening zichtbaar blijft.
    val pokeMouse = panel == PlayerPanel.None || panel == PlayerPanel.Info
    val maxSeconds = System.getenv("KD_SNAPSHOT_SECONDS")?.toIntOrNull() ?: 60
    val needTargets = panel == PlayerPanel.Cast
    val start = System.nanoTime()
    var lastPoke = 0L
    var seenAt = -1L
    var share = 0.0
    // seenAt stays -1 until the picture first counts as visible; share keeps the value measured at
    // that moment and is not updated afterwards.
    var image = scene.render(0)
    while (true) {
        val now = System.nanoTime()
        val elapsed = now - start
        if (pokeMouse && elapsed - lastPoke > 1_000_000_000L) {
            lastPoke = elapsed
            val x = if (elapsed / 1_000_000_000L % 2 == 0L) 300f else 302f
            scene.sendPointerEvent(PointerEventType.Move, Offset(x, 500f))
        }
        image = scene.render(elapsed)
        if (seenAt < 0) {
            share = videoShare(image)
            // Video counts as visible once more than 15% of the sample points in videoShare are
            // lit.
            if (share > 0.15) seenAt = elapsed
        }
        // The cast panel also waits for at least one receiver, but gives up on that 15 seconds
        // after the picture appeared.
        val targetsReady = !needTargets ||
            VlcRuntime.castTargets.value.isNotEmpty() ||
            elapsed - seenAt > 15_000_000_000L
        // Klaar zodra er 4 s beeld is (en zo nodig ontvangers), of na de maximale tijd.
        if (seenAt >= 0 && elapsed - seenAt > 4_000_000_000L && targetsReady || elapsed > maxSeconds * 1_000_000_000L) {
            image = scene.render(System.nanoTime() - start)
            val ok = seenAt >= 0
            if (needTargets) {
                val found = VlcRuntime.castTargets.value
                println("ontvangers: ${found.joinToString { "${it.name} [${it.detail}]" }.ifEmpty { "geen" }}")
            }
            println(
                if (ok) {
                    "beeld zichtbaar na %.1f s (%.0f%% van de meetpunten)".format(seenAt / 1e9, share * 100)
                } else {
                    "GEEN beeld na $maxSeconds s"
                },
            )
            val png = image.encodeToData(EncodedImageFormat.PNG)!!.bytes
            scene.close()
            // After the scene is closed, an empty task is awaited on the VLC executor for up to 5
            // seconds before the PNG is written and the process exits.
            runCatching { VlcRuntime.executor.submit {}.get(5, TimeUnit.SECONDS) }
            if (outFile != null) {
                outFile.writeBytes(png)
            } else {
                pngOut.write(png)
                pngOut.flush()
            }
            tmpHome.deleteRecursively()
            exitProcess(if (ok) 0 else 1)
        }
        Thread.sleep(100)
    }
}

// Aandeel van de meetpunten (raster in het videovlak) dat niet (bijna) zwart is.
fun videoShare(image: Image): Double {
    val bmp = Bitmap.makeFromImage(image)
    try {
        var total = 0
        var lit = 0
        // The rows y 180..820 and columns x 40..480 in steps of 20 give 33 × 23 = 759 sample
        // points.
        for (y in 180..820 step 20) {
            for (x in 40..480 step 20) {
                total++
                val c = bmp.getColor(x, y)
                // getColor returns a packed ARGB int; the shifts extract red, green and blue, and
                // a point counts as lit when their sum is above 60.
                val r = c shr 16 and 0xff
                val g = c shr 8 and 0xff
                val b = c and 0xff
                if (r + g + b > 60) lit++
            }
        }
        return lit.toDouble() / total
    } finally {
        // The bitmap is closed in finally, so its native memory is released even if sampling
        // throws.
        bmp.close()
    }
}

// =====================================================================
// Update-zelftest (`--update-selftest [logbestand]`)
// =====================================================================

// Alleen in een test- of ontwikkelbuild; een ontwikkelbuild eist een eigen
// gegevensmap via -Dkijkdoos.dataDir. Een waakhond stopt het proces na 5 minuten.
private fun startUpdateSelftest(log: String?) {
    // Runs before the lock and Repo.init; release builds refuse with code 2, and development
    // builds need an explicit data directory property.
    if (BuildInfo.kanaal == Kanaal.RELEASE) {
        System.err.println("--update-selftest bestaat alleen in een test- of ontwikkelbuild.")
        exitProcess(2)
    }
    if (BuildInfo.kanaal == Kanaal.DEV) {
        if (System.getProperty("kijkdoos.dataDir").isNullOrBlank()) {
            System.err.println("--update-selftest in een ontwikkelbuild alleen met -Dkijkdoos.dataDir=<tijdelijke map>.")
            exitProcess(2)
        }
    }
    System.setProperty("kijkdoos.stil", "1")
    log?.let { teeOutput(File(it)) }
    println("UPDATE-ZELFTEST: versie ${BuildInfo.versieTekst}, pid ${ProcessHandle.current().pid()}, gegevensmap ${AppDirs.data}")
    // Gives the updater a way to end the test with its own exit code, always as a hard stop.
    Updater.zelftestStop = { code -> endProcess(code, hard = true) }
    Thread {
        try {
            // The 5-minute watchdog exits with code 3; as a daemon it does not keep the JVM alive
            // after a normal end.
            Thread.sleep(300_000L)
            println("UPDATE-ZELFTEST VASTGELOPEN (5 minuten)")
            endProcess(3, hard = true)
        } catch (_: InterruptedException) {}
    }.apply { isDaemon = true; name = "update-zelftest-waakhond"; start() }
}

// Noteer elke start van een testbuild in `starts.log`: tijd, versie, pid,
// nabericht van de updater en de gebruikte launcher.
private fun noteTestStart() {
    // Any failure, for example an unwritable data folder, is swallowed, so logging the start can
    // never block the app from starting.
    runCatching {
        val logFile = File(AppDirs.data, "starts.log")
        // Nanoseconds are dropped so the timestamp is printed to whole seconds.
        val now = java.time.LocalDateTime.now().withNano(0)
        val versie = BuildInfo.versie
        val pid = ProcessHandle.current().pid()
        val update = Updater.nabericht ?: "-"
        val launcher = BuildInfo.appLauncher ?: "-"
        // Appends one line per start; a missing update message or launcher is written as "-".
        logFile.appendText(
            "$now versie=$versie pid=$pid " +
                "nabericht=$update app=$launcher\n",
        )
    }
}
