/*
 * Reports the build's version and channel from one lazily loaded properties resource, and locates
 * the jpackage launcher, its macOS app bundle and a test-data folder; the file lookups chain from
 * appLauncher through bundleOf to testDataDir.
 */
package nl.lorreria.kijkdoos.update

import java.io.File
import java.util.Properties

object BuildInfo {

    internal val props: Properties by lazy {
        // A missing or unreadable resource leaves the Properties empty, so the lookups below fall
        // back instead of throwing.
        Properties().also { eigenschappen ->
            runCatching {
                BuildInfo::class.java.getResourceAsStream("/kijkdoos-versie.properties")?.use {
                    eigenschappen.load(it)
                }
            }
        }
    }

    val versie: Versie? by lazy { Versie.parse(props.getProperty("versie")?.trim()) }

    val kanaal: Kanaal by lazy {
        // A release channel without a parseable version drops to DEV, as do unknown or absent
        // values.
        when (props.getProperty("kanaal")?.trim()) {
            "release" -> if (versie != null) Kanaal.RELEASE else Kanaal.DEV
            "test" -> Kanaal.TEST
            else -> Kanaal.DEV
        }
    }

    val versieTekst: String
        get() {
            // With no version on DEV this yields "onbekend (ontwikkelversie)".
            val basis = versie?.toString() ?: "onbekend"
            return when (kanaal) {
                Kanaal.RELEASE -> basis
                Kanaal.TEST -> "$basis (testbuild)"
                Kanaal.DEV -> "$basis (ontwikkelversie)"
            }
        }

    val appLauncher: File?
        get() {
            val pad = System.getProperty("jpackage.app-path")?.takeIf { it.isNotBlank() } ?: return null
            val launcher = File(pad).absoluteFile
            return launcher.takeIf { it.isFile }
        }

    val macBundle: File? get() = appLauncher?.let { bundleOf(it) }

    fun bundleOf(launcher: File): File? {
        val map = launcher.parentFile ?: return null
        val contents = map.parentFile ?: return null
        val bundel = contents.parentFile ?: return null
        // Example: X.app/Contents/MacOS/X gives X.app, while any other layout gives null.
        return if (map.name == "MacOS" && contents.name == "Contents" && bundel.name.endsWith(".app")) bundel else null
    }

    fun testDataDir(
        launcher: File? = appLauncher,
        tmp: File = File(System.getProperty("java.io.tmpdir")),
    ): File {
        // Outside a bundle, /opt/k/bin/k yields /opt/k; inside one, the bundle's parent folder is
        // used.
        val naastBundel = launcher?.let { la -> (bundleOf(la) ?: la.parentFile)?.parentFile }
        return File(naastBundel ?: tmp, "kijkdoosje-testgegevens")
    }
}
