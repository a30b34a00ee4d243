/*
 * Loads libVLC once and shares it, together with one background thread for player work,
 * cast-target discovery, keep-awake control and the persisted mute setting. The first read of
 * factory either points JNA at a bundled libVLC or falls back to an installed one, and the outcome
 * is kept as a Result. startDiscovery and failureMessage depend on that Result. Cast targets come
 * from two sources: DLNA devices from DlnaRuntime and video-capable libVLC renderers. castTargets
 * merges them into one eagerly shared list.
 */
package nl.lorreria.kijkdoos.player

import com.sun.jna.NativeLibrary
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinBase
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import nl.lorreria.kijkdoos.data.AppDirs
import nl.lorreria.kijkdoos.player.dlna.DlnaRuntime
import uk.co.caprica.vlcj.binding.lib.LibC
import uk.co.caprica.vlcj.binding.support.runtime.RuntimeUtil
import uk.co.caprica.vlcj.factory.MediaPlayerFactory
import uk.co.caprica.vlcj.factory.discovery.NativeDiscovery
import uk.co.caprica.vlcj.player.renderer.RendererDiscoverer
import uk.co.caprica.vlcj.player.renderer.RendererDiscovererEventListener
import uk.co.caprica.vlcj.player.renderer.RendererItem

/**
 * Eén gedeelde libVLC-instantie + het enige achtergrond-thread dat al het
 * player-werk doet.
 *
 * Zit er een gebundelde libVLC in `resources/vlc/`, dan wijst
 * [NativeLibrary.addSearchPath] vlcj daar naartoe. Zit er geen, dan valt het
 * terug op een op het systeem geïnstalleerde VLC.
 */
object VlcRuntime {

    /** Eén daemon-thread voor al het player-werk. */
    val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "kijkdoos-vlc").apply { isDaemon = true }
    }

    const val USER_AGENT = "Kijkdoos/1.0"

    /** libVLC één keer laden en cachen. De fout wordt óók bewaard — zonder VLC
     *  is er geen afspeler. */
    val factory: Result<MediaPlayerFactory> by lazy {
        // The timer starts before loading, so the logged time covers the search-path setup and the
        // factory creation.
        val loadStart = System.nanoTime()
        runCatching {
            val options = mutableListOf("--no-video-title-show", "--quiet", "--audio-language=nld,dut,nl")

            // Stille modus: de audio gaat naar `adummy` i.p.v. de luidsprekers.
            if (silentMode) {
                options += "--aout=adummy"
                println("[Kijkdoos] stille modus: geluid gaat niet naar de luidsprekers (--aout=adummy)")
            }

            val dir = bundledDir()
            // The bundled path wins whenever bundledDir finds the native library file; the
            // installed copy is used only otherwise.
            val factory = if (dir != null) {
                val path = prepareBundled(dir)
                // De plugin-cache opnieuw opbouwen als dat geforceerd wordt, of
                // (buiten een macOS-app-bundle, met schrijfbare plugins-map) als
                // plugins.dat veranderd is sinds de vorige keer.
                val pluginsDat = File(dir, "plugins/plugins.dat")
                val marker = File(AppDirs.data, "vlc-cache.ok")
                // stamp is a lambda rather than a string, so each call reads the file size and
                // modification time afresh, giving a value such as "4096:1000".
                val stamp = { "${pluginsDat.length()}:${pluginsDat.lastModified()}" }
                // Inside a macOS .app bundle the plugin cache is never rebuilt automatically; only
                // the environment override can force it.
                val bundledMac = !isWindows && dir.absolutePath.contains(".app/Contents/")
                // A missing or unreadable marker makes readText throw, and getOrDefault(true)
                // turns that into a rebuild. A matching stamp skips the rebuild.
                val resetCache = System.getenv("KIJKDOOS_VLC_CACHE_RESET") == "1" ||
                    (!bundledMac && pluginsDat.parentFile.canWrite() &&
                        runCatching { marker.readText() != stamp() }.getOrDefault(true))
                if (resetCache) options += "--reset-plugins-cache"
                // Discovery is null because prepareBundled has already added the search paths.
                val f = MediaPlayerFactory(null, options)
                // The marker is written only after the factory was created with the reset option,
                // so a failed load leaves the next start still rebuilding.
                if (resetCache) runCatching { marker.writeText(stamp()) }
                source = "GEBUNDELD ($path)"
                f
            } else {
                val discovery = NativeDiscovery()
                val f = MediaPlayerFactory(discovery, options)
                // If discovery reports no path, the label falls back to "systeem".
                source = "geïnstalleerd (${discovery.discoveredPath() ?: "systeem"})"
                f
            }
            // Dividing the nanosecond difference by 1_000_000 gives whole milliseconds, so
            // 12_500_000 ns logs as 12 ms.
            println("[Kijkdoos] libVLC ${factory.application().version()}: $source, geladen in ${(System.nanoTime() - loadStart) / 1_000_000} ms")
            factory
        }.also { r ->
            r.exceptionOrNull()?.let { System.err.println("[Kijkdoos] VLC laden mislukt: $it") }
        }
    }

    /** Waar libVLC vandaan kwam (gebundeld of geïnstalleerd). */
    @Volatile var source: String = "nog niet geladen"
        private set

    /**
     * factory is lazy, so this is already set when the loader body reads it.
     */
    private val isWindows = System.getProperty("os.name").lowercase().contains("win")

    /** Wie de machine wakker houdt; alleen die geeft het weer vrij. */
    private var awakeOwner: Any? = null
    /**
     * This is the caffeinate child process on macOS. It is non-null only while some owner holds
     * the keep-awake state.
     */
    private var caffeinate: Process? = null

    /** Cast is altijd beschikbaar. */
    val castAvailable = MutableStateFlow(true).asStateFlow()

    /** Of libVLC een `microdns_renderer`-discoverer heeft (zie [probeCast]). */
    private val _chromecastAvailable = MutableStateFlow(false)
    val chromecastAvailable = _chromecastAvailable.asStateFlow()

    /**
     * Alle cast-bestemmingen: de DLNA-TV's (uit [DlnaRuntime]) gevolgd door de
     * door libVLC gevonden renderers, die op naam gesorteerd.
     */
    private val _vlcTargets = MutableStateFlow<List<CastTarget.Vlc>>(emptyList())
    /**
     * DLNA devices come first, in the order the discovery reports them, followed by libVLC
     * renderers sorted case-insensitively. For example, DLNA [TV] plus renderers [b, A] gives [TV,
     * A, b].
     */
    val castTargets: StateFlow<List<CastTarget>> = combine(_vlcTargets, DlnaRuntime.discovery.devices) { vlc, dlna ->
        val chromecasts = vlc.sortedBy { it.name.lowercase() }
        (dlna.map { CastTarget.Dlna(it) } + chromecasts)
    }.stateIn(CoroutineScope(SupervisorJob() + Dispatchers.Default), SharingStarted.Eagerly, emptyList())

    private val _castTarget = MutableStateFlow<CastTarget?>(null)
    val castTarget = _castTarget.asStateFlow()

    /**
     * This holds a discoverer only if its start succeeded; a failed one is released instead.
     */
    private var discoverer: RendererDiscoverer? = null
    private var discoveryStarted = false

    /** De gebundelde VLC-map als daar libVLC in zit, anders null. */
    private fun bundledDir(): File? {
        // Without the resources-dir property there is no bundle to look in, so the installed VLC
        // is used.
        val root = System.getProperty("compose.application.resources.dir") ?: return null
        val dir = File(root, "vlc")
        val dll = if (isWindows) File(dir, "libvlc.dll") else File(dir, "lib/libvlc.dylib")
        return if (dll.isFile) dir else null
    }

    private fun prepareBundled(dir: File): String {
        val path = if (isWindows) dir.absolutePath else File(dir, "lib").absolutePath
        // The search path is registered under both the plain names and the platform names from
        // RuntimeUtil, so whichever name JNA asks for resolves to the bundle.
        NativeLibrary.addSearchPath("libvlc", path)
        NativeLibrary.addSearchPath("libvlccore", path)
        NativeLibrary.addSearchPath(RuntimeUtil.getLibVlcLibraryName(), path)
        NativeLibrary.addSearchPath(RuntimeUtil.getLibVlcCoreLibraryName(), path)
        if (!isWindows) {
            // Plugin-pad voor libVLC zetten en libvlccore vooraf uit de bundel laden.
            val pluginPath = File(dir, "plugins").absolutePath
            LibC.INSTANCE.setenv("VLC_PLUGIN_PATH", pluginPath, 1)
            // Loading libvlccore by absolute path puts the bundled copy in place before libvlc
            // tries to resolve it.
            NativeLibrary.getInstance(File(path, "libvlccore.dylib").absolutePath)
        }
        return path
    }

    /**
     * Houdt de machine en het scherm wakker zolang [owner] dat vraagt. Alleen de
     * laatst aangemelde owner geeft het weer vrij.
     */
    fun keepAwake(owner: Any, on: Boolean) {
        runCatching {
            if (on) {
                // A second owner takes over ownership without repeating the OS call. After that,
                // only the newest owner can release it.
                val alreadyOwned = awakeOwner != null
                awakeOwner = owner
                if (!alreadyOwned) {
                    if (isWindows) {
                        // The three flags are OR-ed into one int and set in a single call. The
                        // release path passes only the first flag, replacing this state.
                        Kernel32.INSTANCE.SetThreadExecutionState(WinBase.ES_CONTINUOUS or WinBase.ES_SYSTEM_REQUIRED or WinBase.ES_DISPLAY_REQUIRED)
                    } else if (System.getProperty("os.name").lowercase().contains("mac")) {
                        // With -w and this JVM's pid, caffeinate also exits on its own when the
                        // application process ends.
                        caffeinate = ProcessBuilder("/usr/bin/caffeinate", "-d", "-i", "-w", ProcessHandle.current().pid().toString()).start()
                    }
                }
            } else if (awakeOwner === owner) {
                awakeOwner = null
                if (isWindows) Kernel32.INSTANCE.SetThreadExecutionState(WinBase.ES_CONTINUOUS)
                else { caffeinate?.destroy(); caffeinate = null }
            }
        }
    }

    fun setCastTarget(t: CastTarget?) {
        _castTarget.value = t
        // Geeft de gekozen DLNA-TV (of null) door aan de ontdekking.
        DlnaRuntime.discovery.keep((t as? CastTarget.Dlna)?.device?.udn)
    }

    /** Zet [chromecastAvailable] zodra libVLC een `microdns_renderer`-discoverer heeft. */
    fun probeCast(f: MediaPlayerFactory) {
        // Once the flag is true the probe is skipped. An exception leaves it false, so a later
        // call can try again.
        if (_chromecastAvailable.value) return
        try {
            if (f.renderers().discoverers().any { it.name() == "microdns_renderer" })
                _chromecastAvailable.value = true
        } catch (_: Throwable) {
        }
    }

    fun startDiscovery() {
        if (discoveryStarted) return
        // If libVLC failed to load, the method returns before setting the flag, so a later call
        // can try again. After that point, a failure inside the try is never retried.
        val f = factory.getOrNull() ?: return
        discoveryStarted = true
        try {
            val d = f.renderers().discoverer("microdns_renderer") ?: return
            d.events().addRendererDiscovererEventListener(object : RendererDiscovererEventListener {
                override fun rendererDiscovererItemAdded(d: RendererDiscoverer, item: RendererItem?) {
                    if (item == null) return
                    // Renderers that cannot play video are dropped and never appear as cast
                    // targets.
                    if (!item.canVideo()) return
                    val name = item.name().orEmpty()
                    val target = CastTarget.Vlc(name, item.type().orEmpty(), item)
                    // Per naam ontdubbelen.
                    _vlcTargets.value = _vlcTargets.value.filter { it.name != name } + target
                }
                override fun rendererDiscovererItemDeleted(d: RendererDiscoverer, item: RendererItem?) {
                    if (item == null) return
                    val name = item.name().orEmpty()
                    _vlcTargets.value = _vlcTargets.value.filter { it.name != name }
                }
            })
            if (d.start()) discoverer = d else d.release()
        } catch (_: Throwable) {
        }
    }

    private val mutedFile: File get() = File(AppDirs.data, "muted")

    /** Demp-voorkeur, bewaard in het bestand `muted`. */
    var mutedPref: Boolean = runCatching { mutedFile.readText().trim() == "1" }.getOrDefault(false)
        set(v) {
            field = v
            // If the write fails, the in-memory value still changes but is not kept for the next
            // start.
            runCatching { mutedFile.writeText(if (v) "1" else "0") }
        }

    /** Stille modus: `KIJKDOOS_STIL` gezet of `kijkdoos.stil=1`. */
    val silentMode: Boolean get() = System.getenv("KIJKDOOS_STIL") != null ||
        System.getProperty("kijkdoos.stil") == "1"

    /** Melding als libVLC niet geladen kon worden, anders null. */
    val failureMessage: String?
        get() = factory.exceptionOrNull()?.let {
            "VLC kon niet worden geladen. Installeer VLC media player (64-bit) van videolan.org en start Kijkdoosje opnieuw."
        }
}
