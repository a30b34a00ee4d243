package nl.lorreria.kijkdoos.data

import java.io.File
import java.nio.file.Files

/** Runs the TV-service stand-in (stubs/tv-service) with [options] on a free 127.0.0.1 port until closed. */
class TvService(vararg options: String) : AutoCloseable {
    private val process = ProcessBuilder(listOf("python3", "stubs/tv-service/tv_service.py", "--port", "0") + options)
        .redirectError(ProcessBuilder.Redirect.INHERIT).start()

    /** The stand-in prints "listening on 127.0.0.1:PORT" once it accepts connections. */
    val port: Int = process.inputStream.bufferedReader().readLine()?.substringAfterLast(':')?.toIntOrNull()
        ?: error("TV-service stand-in did not start")
    val server = "http://127.0.0.1:$port"

    override fun close() {
        process.destroy()
        process.waitFor()
    }

    companion object {
        /** AppDirs fixes its folder on first use from kijkdoos.dataDir, so all tests of one run share it. */
        val dataDir: File by lazy {
            val dir = System.getProperty("kijkdoos.dataDir")?.takeIf { it.isNotBlank() }
                ?: Files.createTempDirectory("kijkdoos-test").toString().also { System.setProperty("kijkdoos.dataDir", it) }
            File(dir).also { check(AppDirs.data == it) }
        }

        /** Empties the data folder and starts Repo as the program does, with nothing stored. */
        fun freshRepo() {
            dataDir.listFiles()?.forEach { it.deleteRecursively() }
            Repo.init()
        }
    }
}
