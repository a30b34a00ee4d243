package nl.lorreria.kijkdoos.player

import java.io.File
import java.net.URI
import java.nio.file.Files

/**
 * Test support: libVLC silent and its data folder in a temp folder, a 10 s clip made with ffmpeg
 * (320x240, two audio tracks, one subtitle track), and the nep-tv stand-in as a subprocess.
 */
object TestMedia {
    val dir: File = Files.createTempDirectory("kijkdoos-player").toFile()

    init {
        System.setProperty("kijkdoos.stil", "1")
        System.setProperty("kijkdoos.dataDir", File(dir, "data").path)
        Runtime.getRuntime().addShutdownHook(Thread { dir.deleteRecursively() })
    }

    val clip: File by lazy {
        val srt = File(dir, "clip.srt").apply { writeText("1\n00:00:00,500 --> 00:00:09,000\nOndertitel\n") }
        val out = File(dir, "clip.mkv")
        val p = ProcessBuilder("ffmpeg", "-v", "error", "-y",
            "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=10",
            "-f", "lavfi", "-i", "sine=frequency=440:duration=10",
            "-f", "lavfi", "-i", "sine=frequency=880:duration=10", "-i", srt.path,
            "-map", "0", "-map", "1", "-map", "2", "-map", "3", "-c:v", "mpeg4", "-c:a", "aac", "-c:s", "srt",
            out.path).inheritIO().start()
        check(p.waitFor() == 0 && out.isFile && srt.delete()) { "ffmpeg maakte geen testclip" }
        out
    }

    /** A 60 s clip: long enough for a rest of the pointer, a seek and a position that counts as progress. */
    val longClip: File by lazy {
        File(dir, "lang.mkv").also {
            val p = ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25:duration=60",
                "-c:v", "mpeg4", it.path).inheritIO().start()
            check(p.waitFor() == 0) { "ffmpeg maakte geen clip" }
        }
    }

    fun waitFor(ms: Long, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { if (cond()) return true; Thread.sleep(50) }
        return cond()
    }
}

/** stubs/fake-tv/nep_tv.py on 127.0.0.1 with free HTTP and (unicast) SSDP ports. */
class NepTv(name: String, vararg options: String) : AutoCloseable {
    private val process = ProcessBuilder(listOf("python3", "stubs/fake-tv/nep_tv.py", "--naam", name, "--ssdp-poort", "0") + options)
        .redirectErrorStream(true).start()
    val httpPort: Int
    val ssdpPort: Int

    init {
        val out = process.inputStream.bufferedReader()
        val m = Regex("""HTTP (\d+) SSDP (\d+)""").find(out.readLine().orEmpty()) ?: error("nep-tv start niet")
        httpPort = m.groupValues[1].toInt()
        ssdpPort = m.groupValues[2].toInt()
        Thread { out.forEachLine(::println) }.apply { isDaemon = true }.start()
    }

    fun remoteStop() = URI("http://127.0.0.1:$httpPort/test/afstandsbediening-stop").toURL().readText()

    override fun close() { process.destroy(); process.waitFor() }
}
