/*
 * Resolves, once per run, where app data and cache live and creates those directories. The system
 * property kijkdoos.dataDir wins, then the test-channel folder, then the OS convention. The cache
 * always sits inside data.
 */
package nl.lorreria.kijkdoos.data

import java.io.File
import nl.lorreria.kijkdoos.update.BuildInfo
import nl.lorreria.kijkdoos.update.Kanaal

/**
 * Platformonafhankelijke locatie voor Kijkdoos' eigen bestanden. Volgt de
 * standaardconventie van elk besturingssysteem:
 *
 * - macOS:   ~/Library/Application Support/Kijkdoos
 * - Windows: %APPDATA%\Kijkdoos
 * - Linux:   ~/.config/kijkdoos
 *
 * Testbuilds ([Kanaal.TEST]) gebruiken de testmap uit [BuildInfo].
 */
object AppDirs {

    /**
     * A missing os.name becomes empty, so both flags are false and the Linux path is used.
     */
    private val os = System.getProperty("os.name").orEmpty().lowercase()
    private val windows = os.startsWith("windows")
    private val mac = os.startsWith("mac")

    /**
     * Lazy, so the location is fixed on first access and mkdirs runs once; a blank property is
     * treated as absent.
     */
    private val dataDir: File by lazy {
        // Expliciet opgegeven via de systeemeigenschap kijkdoos.dataDir
        System.getProperty("kijkdoos.dataDir")?.takeIf { it.isNotBlank() }?.let {
            File(it).apply { mkdirs() }
        } ?: run {
            if (BuildInfo.kanaal == Kanaal.TEST) {
                BuildInfo.testDataDir().apply { mkdirs() }
            } else {
                val home = System.getProperty("user.home")
                when {
                    // Without APPDATA the usual Roaming folder under the home directory is
                    // assumed.
                    windows -> File(System.getenv("APPDATA") ?: "$home\\AppData\\Roaming", "Kijkdoos")
                    mac -> File(home, "Library/Application Support/Kijkdoos")
                    else -> File(home, ".config/kijkdoos")
                }.apply { mkdirs() }
            }
        }
    }

    private val cacheDir: File by lazy {
        // Reading data here forces dataDir to resolve first.
        File(data, "cache").apply { mkdirs() }
    }

    val isWindows: Boolean get() = windows
    val isMac: Boolean get() = mac

    /** Map voor blijvende app-gegevens. */
    val data: File get() = dataDir

    /** Map voor caches, onder [data]. */
    val cache: File get() = cacheDir
}
