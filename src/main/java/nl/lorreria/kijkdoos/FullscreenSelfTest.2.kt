/*
 * Runs the fullscreen self test with real video playback. It silences output, optionally tees
 * output to a file, checks that the test video exists, points the data directory at a fresh temp
 * folder and arms a watchdog. It then opens the main window with the test and passes the result on
 * to finishAfterWindow.
 */
package nl.lorreria.kijkdoos

import java.io.File
import java.nio.file.Files
import nl.lorreria.kijkdoos.data.Repo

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
