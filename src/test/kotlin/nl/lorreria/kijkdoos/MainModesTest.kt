/*
 * Runs the program's command-line modes in child JVMs that use the test's own classpath, with
 * headless AWT and a data folder in a fresh temporary directory, and checks their exit codes, log
 * text and written PNGs. The main helper is shared by all tests except the lock test, which calls
 * lockInstance directly while a Python process holds the lock file.
 */
package nl.lorreria.kijkdoos

import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** The command-line modes of `main`, each in a child JVM because each ends its process. */
class MainModesTest {
    @TempDir lateinit var tmp: File

    /** Runs `main` with [args] and a data folder in [tmp]; gives the exit code and the output (standard output to [stdout] if given). */
    private fun main(vararg args: String, env: Map<String, String> = emptyMap(), stdout: File? = null): Pair<Int, String> {
        val log = File(tmp, "out.log")
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Without a stdout file, standard output and error are merged into out.log. With one,
        // standard output holds only the program's output, such as the PNG bytes, while errors
        // still go to the log.
        val p = ProcessBuilder(
            listOf(java, "-Djava.awt.headless=true", "-Dkijkdoos.dataDir=$tmp", "-cp", System.getProperty("java.class.path"),
                "nl.lorreria.kijkdoos.MainKt") + args,
        ).redirectErrorStream(stdout == null).redirectOutput(stdout ?: log).redirectError(log).apply { environment().putAll(env) }.start()
        // Waiting again after the forced kill means the process has ended, so exitValue does not
        // throw.
        if (!p.waitFor(180, TimeUnit.SECONDS)) p.destroyForcibly().waitFor()
        return p.exitValue() to log.readText()
    }

    @Test
    fun `snapshot of the login screen writes a PNG`() {
        val png = File(tmp, "login.png")
        val (code, out) = main("--snapshot", "login", png.path, env = mapOf("KD_SNAPSHOT_SECONDS" to "2"))
        assertEquals(0, code, out)
        val image = ImageIO.read(png)
        assertEquals(1600 to 1000, image.width to image.height)
    }

    @Test
    fun `player snapshot without an output path writes the PNG alone to standard output`() {
        val png = File(tmp, "speler.png")
        val (code, out) = main("--snapshot", "player:packaging/selftest.mkv", stdout = png)
        assertEquals(0, code, out)
        val image = assertNotNull(ImageIO.read(png), out)
        assertEquals(1600 to 1000, image.width to image.height)
    }

    @Test
    fun `snapshot refuses an unknown screen, a stream and a missing file with exit code 2`() {
        // Three refusals: an unknown screen name, a network address instead of a file, and a file
        // that does not exist in tmp.
        for (spec in listOf("nergens", "player:http://127.0.0.1:9/live.ts", "player:${File(tmp, "weg.mkv")}")) {
            assertEquals(2, main("--snapshot", spec).first, spec)
        }
    }

    @Test
    fun `VLC self-test passes on a clip and refuses a missing one`() {
        val clip = File(tmp, "clip.mkv")
        // Needs ffmpeg on the PATH and builds an 8-second 640x360 H.264 test clip at 25 frames per
        // second.
        val ff = ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc2=size=640x360:rate=25",
            "-t", "8", "-c:v", "libx264", "-pix_fmt", "yuv420p", clip.path).inheritIO().start()
        assertEquals(0, ff.waitFor())
        val (code, out) = main("--vlc-selftest", clip.path, "3")
        assertEquals(0, code, out)
        assertTrue("ZELFTEST GESLAAGD" in out, out)
        assertEquals(2, main("--vlc-selftest", File(tmp, "weg.mkv").path).first)
    }

    @Test
    fun `the instance lock refuses a second holder`() {
        // Another process holds kijkdoos.lock, as a running Kijkdoosje does (POSIX lock, like FileChannel's).
        val holder = ProcessBuilder("python3", "-c",
            "import fcntl,sys,time; f=open(sys.argv[1],'a'); fcntl.lockf(f,fcntl.LOCK_EX|fcntl.LOCK_NB); print('ok',flush=True); time.sleep(120)",
            File(tmp, "kijkdoos.lock").path).start()
        try {
            // Blocking on the "ok" line means the Python process already holds the lock before
            // lockInstance tries it.
            assertEquals("ok", holder.inputStream.bufferedReader().readLine())
            assertNull(lockInstance(tmp))
        } finally {
            // The holder must end first, so the lock is free for the second attempt below.
            holder.destroy()
            holder.waitFor()
        }
        val lock = assertNotNull(lockInstance(tmp))
        lock.channel().close()
    }
}
