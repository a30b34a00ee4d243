/*
 * Tests the update check, the download and the handling of the result file against an HTTP server
 * process started from UpdateServer.java. start() runs that file with the java binary of the
 * current JVM on port 0, reads its output until two "-Dkijkdoos.update." lines appear, and keeps
 * them as key-to-value settings. A daemon thread then drains the rest of the output. config()
 * turns those settings into a TEST-channel UpdateConfig, optionally with another "sleutel". Tests
 * also read the served folder directly to compare or tamper with manifest bytes.
 */
package nl.lorreria.kijkdoos.update

import java.io.File
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.util.Base64
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import nl.lorreria.kijkdoos.data.AppDirs
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll

/** Runs against the update-server stand-in (stubs/update-server), started on a free port. */
class UpdateTest {
    companion object {
        /**
         * The folder the server process writes into and serves; stop() deletes it.
         */
        private val map = Files.createTempDirectory("kd-updateserver").toFile()
        private lateinit var server: Process
        private lateinit var instellingen: Map<String, String>

        @JvmStatic
        @BeforeAll
        fun start() {
            val java = File(System.getProperty("java.home"), "bin/java").path
            server = ProcessBuilder(java, "stubs/update-server/UpdateServer.java", map.path, "0")
                .redirectErrorStream(true).start()
            val uit = server.inputStream.bufferedReader()
            // take(2) stops reading after the two settings lines. The key is the text before the
            // first '=', and the value is everything after it, so base64 '=' padding stays in the
            // value.
            instellingen = generateSequence { uit.readLine() }.filter { it.startsWith("-Dkijkdoos.update.") }.take(2)
                .associate { it.removePrefix("-Dkijkdoos.update.").substringBefore('=') to it.substringAfter('=') }
            // Draining keeps the server's request log from filling the pipe and blocking the
            // process.
            thread(isDaemon = true) { uit.forEachLine {} }
        }

        @JvmStatic
        @AfterAll
        fun stop() {
            server.destroy()
            map.deleteRecursively()
        }
    }

    private fun config(sleutel: String? = null) =
        UpdateConfig.voorBuild(Kanaal.TEST) { if (it == "sleutel" && sleutel != null) sleutel else instellingen[it] }!!

    private fun manifest() = File(map, "manifest.json").readBytes()

    @Test
    fun `check finds the newer version and the download matches size and SHA-256`() {
        // The cast fails the test unless the check reports a newer version.
        val u = UpdateZoeker(config()).zoek(Versie(1, 0, 0), ManifestLezer.WINDOWS_MSI) as Uitkomst.Nieuw
        assertEquals(Versie(1, 1, 0), u.manifest.versie)
        val bestand = UpdateDownloader(config()).download(u.bestand!!, Files.createTempDirectory("kd-download").toFile())
        assertContentEquals(File(map, "Kijkdoosje-1.1.0.msi").readBytes(), bestand.readBytes())
    }

    @Test
    fun `check refuses a bad signature and takes the same version as current`() {
        // A fresh Ed25519 public key that did not sign the manifest, so verification must fail.
        val anderSleutel = Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("Ed25519").generateKeyPair().public.encoded)
        assertFailsWith<UpdateFout> { UpdateZoeker(config(anderSleutel)).zoek(Versie(1, 0, 0)) }
        val sig = File(map, "manifest.json.sig").readBytes()
        // Changes the first '1' byte in the manifest, so the bytes no longer match the signature.
        val gewijzigd = manifest().also { it[it.indexOf('1'.code.toByte())] = '9'.code.toByte() }
        assertFailsWith<UpdateFout> { ManifestLezer.controleerEnLees(gewijzigd, sig, config()) }
        // "abc" is not a valid signature, so this must fail too.
        assertFailsWith<UpdateFout> { ManifestLezer.controleerEnLees(manifest(), "abc".toByteArray(), config()) }
        // Asking with the served version itself must yield Actueel, not Nieuw.
        assertEquals(Uitkomst.Actueel(Versie(1, 1, 0)), UpdateZoeker(config()).zoek(Versie(1, 1, 0)))
    }

    @Test
    fun `a download from outside the prefix is refused`() {
        val cfg = config()
        // Points every download url outside the configured prefix, which lees must reject.
        val elders = String(manifest()).replace(cfg.downloadPrefix, "http://127.0.0.1:1/")
        assertFailsWith<UpdateFout> { ManifestLezer.lees(elders.toByteArray(), cfg) }
        val kanaal = UpdateConfig("http://127.0.0.1:1/test/manifest.json", cfg.publicKey, true)
        assertEquals("a.msi", kanaal.bestandsnaam("http://127.0.0.1:1/test/a.msi"))
        assertFalse(kanaal.isToegestaneDownload("http://127.0.0.1:1/test/../a.msi"))
        assertFalse(kanaal.isToegestaneDownload("http://127.0.0.1:10/test/a.msi"))
        assertNull(kanaal.bestandsnaam("http://127.0.0.1:1/test/sub%2F..%2Fa.msi"))
        val werk = Files.createTempDirectory("kd-download").toFile()
        // The real config's prefix is the server's folder, so this port-1 url lies outside it and
        // the download throws.
        assertFailsWith<UpdateFout> { UpdateDownloader(cfg).download(Bestand("http://127.0.0.1:1/a.msi", 1, "0".repeat(64)), werk) }
    }

    @Test
    fun `a download with a wrong SHA-256 or size is thrown away`() {
        val u = UpdateZoeker(config()).zoek(Versie(1, 0, 0), ManifestLezer.MAC_ARM64_DMG) as Uitkomst.Nieuw
        val b = u.bestand!!
        val werk = Files.createTempDirectory("kd-download").toFile()
        // An all-zero hash must fail with a message containing "controlegetal".
        val sha = assertFailsWith<UpdateFout> { UpdateDownloader(config()).download(b.copy(sha256 = "0".repeat(64)), werk) }
        assertTrue("controlegetal" in sha.melding)
        // A size one byte off yields exactly GROOTTE_FOUT.
        val grootte = assertFailsWith<UpdateFout> { UpdateDownloader(config()).download(b.copy(grootte = b.grootte + 1), werk) }
        assertEquals(UpdateDownloader.GROOTTE_FOUT, grootte.melding)
        // After both failures the work folder must hold no leftover files.
        assertEquals(emptyList(), werk.list()!!.toList())
    }

    @Test
    fun `test channel settings - DEV does not search, an invalid setting throws`() {
        val goed = instellingen
        // DEV yields no config, so no search runs.
        assertNull(UpdateConfig.voorBuild(Kanaal.DEV) { goed[it] })
        // A missing manifest setting throws UpdateFout.
        assertFailsWith<UpdateFout> { UpdateConfig.voorBuild(Kanaal.TEST) { if (it == "manifest") null else goed[it] } }
        // A bad sleutel value must fail with an exception of any type.
        assertFails { UpdateConfig.voorBuild(Kanaal.TEST) { if (it == "sleutel") "bm9nIGdlZW4gc2xldXRlbA==" else goed[it] } }
        // A manifest url with the ftp scheme throws IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { UpdateConfig.voorBuild(Kanaal.TEST) { if (it == "manifest") "ftp://127.0.0.1/m.json" else goed[it] } }
    }

    @Test
    fun `beslis - mandatory below the minimum, no file for an unknown system`() {
        // Copies in a minimum of 1.0.5 so the mandatory rule can be checked on both sides.
        val m = ManifestLezer.lees(manifest(), config()).copy(minimaleVersie = Versie(1, 0, 5))
        // A current version of 1.0.4 is below the minimum, so verplicht is true. Linux amd64 maps
        // to a kind with no file, so bestand is null.
        assertEquals(Uitkomst.Nieuw(m, null, true), ManifestLezer.beslis(m, Versie(1, 0, 4), ManifestLezer.soortVoorDitSysteem("Linux", "amd64")))
        // Being exactly at the minimum does not make the update mandatory.
        assertFalse((ManifestLezer.beslis(m, Versie(1, 0, 5), ManifestLezer.WINDOWS_MSI) as Uitkomst.Nieuw).verplicht)
        assertEquals(ManifestLezer.MAC_ARM64_DMG, ManifestLezer.soortVoorDitSysteem("Mac OS X", "aarch64"))
    }

    @Test
    fun `Versie orders by number and parses only strict text`() {
        // The comparison is numeric per part, so 10 beats 9 and the major part outranks the rest.
        assertTrue(Versie(1, 10, 0) > Versie(1, 9, 9))
        assertTrue(Versie(2, 0, 0) > Versie(1, 99, 99))
        assertEquals(Versie(1, 2, 3), Versie.parse("1.2.3"))
        listOf("1.2", "1.2.3-beta", " 1.2.3", "1.2.x").forEach { assertNull(Versie.parse(it)) }
    }

    @Test
    fun `the result file is read at the next start, and parseNabericht rules`() {
        // Only sets a temp data dir when none is configured, so AppDirs.data resolves somewhere
        // writable.
        if (System.getProperty("kijkdoos.dataDir") == null) {
            System.setProperty("kijkdoos.dataDir", Files.createTempDirectory("kd-data").toString())
        }
        val resultaat = File(AppDirs.data, "update-resultaat.txt")
        // The line starts with a byte order mark, and Updater.start must still read it, report
        // success and delete the file.
        resultaat.writeText("\uFEFFok ${BuildInfo.versie}\n")
        Updater.start()
        assertEquals(Updater.Nabericht.Gelukt(BuildInfo.versie.toString()), Updater.nabericht)
        assertFalse(resultaat.exists())

        // "ok" for a version older than the current one yields no message.
        assertNull(Updater.parseNabericht("ok 0.9.0", Versie(1, 0, 0)))
        assertEquals(Updater.Nabericht.NietGelukt("1.1.0", "schijf vol"), Updater.parseNabericht("mislukt 1.1.0 schijf vol", Versie(1, 0, 0)))
        assertNull(Updater.parseNabericht("onzin", Versie(1, 0, 0)))
    }
}
