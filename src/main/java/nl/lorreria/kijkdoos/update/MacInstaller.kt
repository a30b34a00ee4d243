package nl.lorreria.kijkdoos.update

import java.io.File
import java.nio.file.Files
import java.util.UUID

/**
 * Werkt Kijkdoosje.app bij vanuit een gedownloade .dmg.
 *
 * Mag Kijkdoosje zijn eigen map aanpassen, dan wordt de nieuwe bundel met
 * `ditto` op dezelfde schijf klaargezet en door een los script omgewisseld.
 * Zo niet, dan wordt de .dmg geopend en vervangt de gebruiker de app zelf.
 */
class MacInstaller(
    private val bundle: File,
    private val verwachteId: String,
    /** Programma dat de gedownloade .dmg opent (`open` in productie). */
    private val opener: String = "/usr/bin/open",
    private val opdrachten: Opdrachten = Opdrachten(),
    /** PID van dit draaiende programma. */
    private val pid: Long = ProcessHandle.current().pid(),
) {
    /** @param dmg de gedownloade Kijkdoosje-.dmg */
    fun voorbereiden(dmg: File, versie: Versie, werk: File, resultaat: File): Voorbereid {
        // parentFile is null only when the bundle path has no parent, and failing here means
        // nothing has been mounted or created yet, so there is nothing to clean up.
        val map = bundle.parentFile
            ?: throw UpdateFout("Kijkdoosje kan zijn eigen map niet vinden.")

        // Door App Translocation gestart: de app draait dan vanaf een
        // tijdelijke plek en kan zichzelf daar niet vervangen.
        val verplaatst = bundle.path.contains("/AppTranslocation/")

        // Mag Kijkdoosje zijn EIGEN map schrijven? Dan vervangt hij zichzelf.
        if (!verplaatst && map.canWrite() && bundle.canWrite()) {
            // The running bundle must carry verwachteId before it may replace itself; plist
            // returns null when PlistBuddy fails, so an unreadable Info.plist also ends in
            // UpdateFout.
            val eigenId = plist(File(bundle, "Contents/Info.plist"), "CFBundleIdentifier")
            if (eigenId != verwachteId) {
                throw UpdateFout("Deze Kijkdoosje ($eigenId) kan zichzelf niet bijwerken.")
            }

            // De .dmg openen en de .app eruit halen.
            val mnt = File(werk, "dmg").apply { mkdirs() }
            // The staging directory sits next to the bundle, named with the prefix plus the first
            // 8 characters of a random UUID (for example the prefix followed by "3f2a9c1e"), so
            // its name starts with a dot.
            val klaar = File(map, "$KLAARZET_VOORVOEGSEL${UUID.randomUUID().toString().take(8)}")
            try {
                // Mounts the image read-only at a fixed point under werk, without auto-opening, so
                // the copy below knows exactly where the app is; first holds the exit code and
                // second the output text.
                val gekoppeld = opdrachten.draai(
                    listOf(
                        "/usr/bin/hdiutil", "attach",
                        "-nobrowse", "-readonly", "-noautoopen", "-noverify",
                        "-mountpoint", mnt.path, dmg.path,
                    ),
                    timeoutSec = 180,
                )
                // A nonzero exit puts the code and at most 200 characters of trimmed output into
                // the message.
                if (gekoppeld.first != 0) {
                    throw UpdateFout(
                        "Het installatiebestand kon niet worden geopend " +
                            "(hdiutil ${gekoppeld.first}: ${gekoppeld.second.trim().take(200)})."
                    )
                }
                // The inner try makes sure the image is detached whether the copy succeeds or
                // throws.
                try {
                    val bron = File(mnt, "Kijkdoosje.app")
                    // The app in the image must be a real directory; a symbolic link named
                    // Kijkdoosje.app is rejected.
                    if (!bron.isDirectory || Files.isSymbolicLink(bron.toPath())) {
                        throw UpdateFout("In het installatiebestand staat geen Kijkdoosje.app.")
                    }
                    val nieuw = File(klaar, "nieuw").apply { mkdirs() }
                    // Comparing file stores checks that the staged copy lands on the same volume
                    // as the installed bundle, as the class comment requires.
                    if (Files.getFileStore(nieuw.toPath()) != Files.getFileStore(map.toPath())) {
                        throw UpdateFout("De klaarzetmap staat niet op dezelfde schijf als Kijkdoosje.")
                    }
                    val gekopieerd = opdrachten.draai(
                        listOf("/usr/bin/ditto", bron.path, File(nieuw, "Kijkdoosje.app").path),
                        timeoutSec = 600,
                    )
                    if (gekopieerd.first != 0) {
                        throw UpdateFout(
                            "De nieuwe versie kon niet worden klaargezet (${gekopieerd.second.trim().take(200)}). " +
                                "Is de schijf vol?"
                        )
                    }
                } finally {
                    // A plain detach is tried first; only when it exits nonzero is -force used,
                    // and that second result is not checked.
                    val los = opdrachten.draai(listOf("/usr/bin/hdiutil", "detach", mnt.path), timeoutSec = 60)
                    if (los.first != 0) opdrachten.draai(listOf("/usr/bin/hdiutil", "detach", "-force", mnt.path), timeoutSec = 60)
                }
                // Verification runs after detaching, on the copied bundle rather than the mounted
                // one.
                controleerBundel(File(klaar, "nieuw/Kijkdoosje.app"), versie)
            } catch (e: Throwable) {
                // Een half klaargezette bundel mag nooit blijven staan.
                Helper.verwijder(klaar)
                // Any failure, including the bundle checks, removes the whole staging directory
                // and then rethrows the original error.
                throw e
            }
            // The image is deleted only once a verified bundle is staged.
            dmg.delete()

            // Klaar receives two lambdas, one that starts the swap and one that discards the
            // staged bundle; neither runs here, so the caller decides which one happens.
            return Voorbereid.Klaar({
                val script = File(werk, "bijwerken.sh").also {
                    Helper.schrijfScript("/update/bijwerken-mac.sh", it)
                }
                // The script gets this PID, the bundle path, staging directory, work directory,
                // result file, opener and version in that order; stdin comes from /dev/null and
                // all output is appended to bijwerken.log in werk.
                val proces = ProcessBuilder(
                    "/bin/sh", script.path, pid.toString(), bundle.path, klaar.path,
                    werk.path, resultaat.path, opener, versie.toString(),
                )
                    .redirectInput(ProcessBuilder.Redirect.from(File("/dev/null")))
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(File(werk, "bijwerken.log")))
                    .start()
                Helper.wachtOpStart(werk, proces)
            }, {
                Helper.verwijder(klaar)
            })
        }

        // Zelf bijwerken lukt niet: open de .dmg en leg uit wat de gebruiker moet doen.
        val geopend = opdrachten.draai(listOf(opener, dmg.path), timeoutSec = 60).first == 0
        // The message has two parts: why self-update is impossible, then what to do, which depends
        // on whether the opener exited with 0.
        val waarom = if (verplaatst) {
            "Kijkdoosje draait vanaf een tijdelijke plek (niet vanuit de map Programma's) en kan zichzelf daar niet bijwerken."
        } else {
            // The system Applications folder is shown by its Dutch Finder name, any other folder
            // by its last path segment, so a folder ending in /Apps gives "Apps".
            val naam = if (map.path == "/Applications") "Programma's" else map.name
            "Kijkdoosje kan zichzelf hier niet bijwerken: je account mag de map \"$naam\" niet aanpassen."
        }
        val wat = if (geopend) {
            "Het installatiebestand is geopend: sleep Kijkdoosje naar de map Programma's en kies Vervang (lukt dat niet, vraag dan iemand met een beheerdersaccount)."
        } else {
            "Download de nieuwe versie op downloads.example en sleep Kijkdoosje naar de map Programma's."
        }
        return Voorbereid.Handmatig("$waarom $wat")
    }

    /**
     * Controleert de nieuwe .app vóór hij ook maar in de buurt van de
     * vervanger komt: handtekening, bundel-ID en versie.
     */
    fun controleerBundel(app: File, versie: Versie) {
        // codesign checks the signature of the bundle and everything nested in it under strict
        // rules.
        val ondertekening = opdrachten.draai(
            listOf("/usr/bin/codesign", "--verify", "--deep", "--strict", app.path),
            timeoutSec = 300,
        )
        // Only the last line of the trimmed output, cut to 160 characters, goes into the message.
        if (ondertekening.first != 0) {
            throw UpdateFout(
                "De nieuwe versie is niet in orde (handtekening: " +
                    "${ondertekening.second.trim().lines().lastOrNull().orEmpty().take(160)}). " +
                    "Er is niets veranderd."
            )
        }
        val plist = File(app, "Contents/Info.plist")
        // A null identifier from an unreadable plist also differs from verwachteId and fails.
        val id = plist(plist, "CFBundleIdentifier")
        if (id != verwachteId) {
            throw UpdateFout("De nieuwe versie is niet in orde (bundel-ID $id). Er is niets veranderd.")
        }
        val v = plist(plist, "CFBundleShortVersionString")
        // The short version string must equal versie.toString() exactly, so the plist has to use
        // the same text form as Versie.
        if (v != versie.toString()) {
            throw UpdateFout(
                "De nieuwe versie is niet in orde (versie $v in plaats van $versie). Er is niets veranderd."
            )
        }
    }

    /**
     * Runs PlistBuddy's Print command for one top-level key; on exit 0 the trimmed output is the
     * value, otherwise null, which every caller treats as a mismatch.
     */
    private fun plist(plist: File, sleutel: String): String? {
        val r = opdrachten.draai(
            listOf("/usr/libexec/PlistBuddy", "-c", "Print :$sleutel", plist.path),
            timeoutSec = 30,
        )
        return if (r.first == 0) r.second.trim() else null
    }

    companion object {
        /**
         * Prefix of the hidden staging directory created next to the bundle.
         */
        const val KLAARZET_VOORVOEGSEL = ".Kijkdoosje-bijwerken-"
    }
}
