/*
 * Handles the steps around an external update script: it writes the script from a resource, waits
 * for a start marker in a shared work folder, and deletes folders recursively as far as it can.
 * When the wait gives up, it writes AFGEBROKEN into that folder.
 */
package nl.lorreria.kijkdoos.update

import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

object Helper {

    const val STARTTEKEN = "helper-gestart"

    const val AFGEBROKEN = "afgebroken"

    fun schrijfScript(resource: String, doel: File) {
        // A missing resource throws UpdateFout before anything is written to doel.
        val tekst = Helper::class.java.getResourceAsStream(resource)?.use { it.readBytes() }
            ?: throw UpdateFout("Het bijwerkscript ontbreekt in deze versie van Kijkdoosje.")
        doel.writeBytes(tekst)
        // Each pair first clears the permission for everyone, then grants it to the owner, so only
        // the owner can read, write or run the script.
        doel.setReadable(false, false); doel.setReadable(true, true)
        doel.setWritable(false, false); doel.setWritable(true, true)
        doel.setExecutable(false, false); doel.setExecutable(true, true)
    }

    fun wachtOpStart(werk: File, proces: Process, ms: Long = 60_000L) {
        val teken = File(werk, STARTTEKEN)
        val eind = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < eind) {
            if (teken.exists()) return
            // While the process lives, the marker is checked every 100 ms until the deadline,
            // which is 60 seconds by default.
            if (proces.isAlive || teken.exists()) { Thread.sleep(100); continue }
            Thread.sleep(200) // na een korte pauze nog één keer naar het teken kijken
            if (teken.exists()) return
            break // proces al weg zonder teken
        }
        // A failed write of the abort marker is ignored, so the UpdateFout below is always thrown.
        runCatching { File(werk, AFGEBROKEN).writeText("afgebroken") }
        throw UpdateFout(
            "Het bijwerken kon niet starten. Kijkdoosje blijft open; probeer het opnieuw of " +
                "download de nieuwe versie zelf."
        )
    }

    fun verwijder(pad: File) {
        val root = pad.toPath()
        // An absent path returns at once; symbolic links and plain files are deleted themselves
        // and never followed.
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) return
        if (Files.isSymbolicLink(root) || !Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
            runCatching { Files.delete(root) }
            return
        }
        // The root's file store is the reference for skipping mounted subtrees; if it cannot be
        // read, nothing is skipped.
        val start = runCatching { Files.getFileStore(root) }.getOrNull()
        runCatching {
            Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
                // mappen op een ander bestandssysteem worden overgeslagen
                override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                    val store = runCatching { Files.getFileStore(dir) }.getOrNull()
                    return if (start != null && store != null && store != start) {
                        FileVisitResult.SKIP_SUBTREE
                    } else {
                        FileVisitResult.CONTINUE
                    }
                }

                override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                    // Every deletion error is swallowed. A directory that holds a skipped mount
                    // stays, because deleting it fails.
                    runCatching { Files.delete(file) }
                    return FileVisitResult.CONTINUE
                }

                override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult {
                    runCatching { Files.delete(file) }
                    return FileVisitResult.CONTINUE
                }

                override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
                    runCatching { Files.delete(dir) }
                    return FileVisitResult.CONTINUE
                }
            })
        }
    }
}
