/*
 * Runs the in-app update flow as one object: the UI renders its Compose-state fields and calls its
 * public actions. start reads the previous run's result file, resolves the channel config and
 * launches a loop that calls zoekVanzelf, which turns a newer version into Stand.Beschikbaar.
 * bijwerken launches a job that downloads the installer, picks a per-OS preparer and moves stand
 * to Herstarten or Handmatig. overdragen then hands the prepared update to Helper, guarded by an
 * atomic flag so this happens at most once. Background work runs on an IO supervisor scope, and
 * stand changes from coroutines go through ui; a self-test mode runs the same path without delays
 * and reports an exit code through zelftestStop.
 */
package nl.lorreria.kijkdoos.update

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.FileFilter
import java.nio.file.Files
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.lorreria.kijkdoos.data.AppDirs

/**
 * De updater hangt de flow aan elkaar: zoeken (stil na het starten en handmatig via
 * Instellingen), downloaden, voorbereiden, overdragen aan de helper en herstarten — of,
 * waar dat niet kan, handmatig (stand [Stand.Handmatig]).
 *
 * Alleen een build met een testkanaal én een versie zoekt naar updates.
 * Alle publieke toestand is Compose-state, zodat het scherm alleen rendert.
 */
object Updater {
    /** Wachttijd vóór de eerste controle na het starten. */
    internal const val EERSTE_KEER_MS = 20_000L

    /** Tijd tussen twee automatische controles: 6 uur. */
    const val INTERVAL_MS = 6 * 60 * 60_000L

    /** Bestand in de datamap waarin de helper het resultaat voor de volgende run achterlaat. */
    private const val RESULTAAT = "update-resultaat.txt"

    /** Voorvoegsel van de werkmappen in de tijdelijke map. */
    const val WERKMAP_VOORVOEGSEL = "kijkdoosje-update-"

    // --- Publieke, renderbare toestand (alleen muteren vanuit de updater zelf). ---

    /** De stand van de update-flow; het scherm kiest zijn weergave hieruit. */
    var stand: Stand by mutableStateOf<Stand>(Stand.Geen)
        /**
         * Only code in this module can change it; the UI reads it and picks its view from the
         * subtype.
         */
        internal set

    /** True als de gebruiker de kaart heeft weggedrukt. */
    var verborgen: Boolean by mutableStateOf(false)
        internal set

    /** De versie waarvoor de kaart is weggedrukt, zodat een volgende versie wél verschijnt. */
    private var verborgenVoor: Versie? = null

    /** De melding over de vorige update ("gelukt" of "mislukt"). */
    var nabericht: Nabericht? by mutableStateOf(null)

    /** Status van de handmatige zoek-knop in Instellingen; null als die niet in gebruik is. */
    var zoekStatus: ZoekStatus? by mutableStateOf(null)
        internal set

    /** True als deze run naar updates zoekt (config én versie bekend). */
    var actief by mutableStateOf(false)
        /**
         * Set once in start; it stays false when the channel config or BuildInfo.versie is
         * missing, and then no search loop is launched.
         */
        private set

    /** Config van het kanaal, null als we niet zoeken. */
    private var config: UpdateConfig? = null

    /**
     * The SupervisorJob keeps one failed child, such as a search or a download, from cancelling
     * the scope and with it the periodic search loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** De lopende download-/voorbereidingstaak, zodat "later"/sluiten hem kan stoppen. */
    private var werkJob: Job? = null

    /** True zodra [start] is gedraaid; een tweede start doet niets. */
    private var gestart = false

    /** True zodra de klaargezette update aan de helper is overgedragen. */
    private val overgedragen = AtomicBoolean(false)

    // --- Zelftest. Uit in gewoon gebruik. ---

    /** True als deze run een zelftest is; zie [start]. */
    @Volatile
    var zelftest: Boolean = false
        private set

    /**
     * Wordt aangeroepen met de exit-code van de zelftest (0 geslaagd, 1 mislukt,
     * 2 overgeslagen). Standaard doet hij niets.
     */
    @Volatile
    var zelftestStop: (Int) -> Unit = {}

    /** Completed once the self-test has handed the update to the helper; see [wachtOpZelftest]. */
    private val zelftestOvergedragen = CompletableDeferred<Unit>()

    /** Suspends until the self-test has handed the update over to the helper. */
    suspend fun wachtOpZelftest() = zelftestOvergedragen.await()

    internal fun log(t: String) {
        println("[Kijkdoos] update: $t")
    }

    /** Zet de toestand direct, voor voorbeelden van het scherm. */
    internal fun voorbeeld(s: Stand, n: Nabericht? = null, z: ZoekStatus? = null) {
        // Writes all three fields on the caller's thread without going through ui, and sets
        // nabericht and zoekStatus to null when they are omitted.
        stand = s
        nabericht = n
        zoekStatus = z
    }

    // ===================== publieke API =====================

    /**
     * Start de update-flow: ruimt oude werkmappen op, leest de melding van een vorige
     * update en zoekt daarna — alleen als deze build dat doet — met een korte vertraging
     * naar updates. Idempotent: een tweede start doet niets.
     * [zelftest] start de zelftest, die de flow doorloopt tot en met de overdracht.
     */
    fun start(zelftest: Boolean = false) {
        // gestart is a plain field, so a second call from the same thread returns before touching
        // any state.
        if (gestart) return
        gestart = true
        this.zelftest = zelftest

        // Cleanup runs in the background so it does not hold up startup, and it runs whether or
        // not this build searches.
        scope.launch { OpruimTaak()(this) }

        // Read before the config is resolved, so a failure report from the previous helper appears
        // even in a build that does not search; an "ok" line also needs BuildInfo.versie to match.
        leesNabericht()

        val versie = BuildInfo.versie

        // Any Exception from voorBuild becomes null, so an invalid channel disables searching
        // instead of stopping startup.
        config = try {
            UpdateConfig.voorBuild(BuildInfo.kanaal)
        } catch (t: Exception) {
            // Een ongeldig testkanaal mag niet crashen: log en zoek niet.
            log("testkanaal ongeldig: ${t.message}")
            null
        }

        val cfg = config

        actief = cfg != null && versie != null

        // Used only for the log line: no search, a test channel with its manifest URL, or the
        // plain manifest URL.
        val bron = when {
            cfg == null -> "zoekt niet naar updates"
            cfg.isTest -> "testkanaal ${cfg.manifestUrl}"
            else -> cfg.manifestUrl
        }

        log("versie ${BuildInfo.versieTekst}, kanaal ${BuildInfo.kanaal}, $bron")

        // Inactive builds stop here; in self-test mode this reports exit code 2, meaning skipped.
        if (!actief) {
            // Zonder kanaal of versie valt er niets te testen.
            if (zelftest) stopZelftest(2, "geen testkanaal of geen versie")
            return
        }

        // The loop runs until the scope is cancelled; bijAfsluiten and annuleren cancel only
        // werkJob, not this loop.
        scope.launch { ZoekLus(zelftest)(this) }
    }

    /** Eerste controle na een korte vertraging, daarna om de [INTERVAL_MS]. */
    private suspend fun startControle(zelftest: Boolean) {
        // The self-test searches at once; a normal run waits 20 seconds, then searches every 6
        // hours (21,600,000 ms).
        if (!zelftest) delay(EERSTE_KEER_MS)

        // zoekVanzelf catches its own Exceptions, so a failed search does not end the loop; the
        // next attempt comes one interval later.
        while (true) {
            zoekVanzelf()
            delay(INTERVAL_MS)
        }
    }

    // ===================== publieke acties (uit de UI) =====================

    /** Zet de stand op de UI-thread. */
    internal suspend fun zet(nieuw: Stand) {
        ui { stand = nieuw }
    }

    /**
     * Voert een UI-mutatie uit op de Main-dispatcher. Lukt dat niet (bijvoorbeeld omdat
     * de dispatcher er niet of niet meer is), dan gebeurt de mutatie direct.
     */
    internal suspend fun ui(block: () -> Unit) {
        // gedaan is set only after block has finished on Main, so the fallback below does not
        // repeat a completed block. If block itself throws on Main, it runs a second time
        // directly.
        var gedaan = false

        try {
            withContext(Dispatchers.Main) { block().also { gedaan = true } }
        } catch (_: Throwable) {
            // Hieronder alsnog direct muteren.
        }

        // This also runs when the caller's coroutine is already cancelled, because the catch above
        // swallows CancellationException too; BijwerkTaak's cancel branch resets stand this
        // way.
        if (!gedaan) block()
    }

    /**
     * Zoekt stil op de achtergrond naar een nieuwere versie.
     * Bewaart die als [Stand.Beschikbaar] en toont de kaart — tenzij de gebruiker
     * precies die versie al heeft weggedrukt ([verborgenVoor]) en ze niet verplicht is.
     */
    internal suspend fun zoekVanzelf() {
        // Returns silently without a config or a version, the same two conditions start checks for
        // actief.
        val cfg = config ?: return
        val versie = BuildInfo.versie ?: return
        val huidig = stand

        // Only Geen and Beschikbaar may be refreshed. During a download, preparation, restart,
        // manual or failed stand the search is skipped, so the update already shown stays in
        // place.
        if (huidig !is Stand.Geen && huidig !is Stand.Beschikbaar) return

        try {
            when (val uitkomst = UpdateZoeker(cfg).zoek(versie)) {
                is Uitkomst.Actueel -> {
                    log("actueel (nieuwste: ${uitkomst.nieuwste})")

                    if (zelftest) stopZelftest(1, "geen nieuwere versie (nieuwste ${uitkomst.nieuwste})")
                }
                is Uitkomst.Nieuw -> {
                    // A Nieuw without a bestand still becomes Beschikbaar; the missing installer
                    // appears only in the log and, once bijwerken is chosen, as Stand.Handmatig.
                    val handmatig = if (uitkomst.bestand == null) ", geen installer voor dit systeem" else ""
                    val verplicht = if (uitkomst.verplicht) " (verplicht)" else ""

                    log("nieuwe versie ${uitkomst.manifest.versie}$verplicht$handmatig")

                    // The stand is checked again inside ui because a user action may have changed
                    // it during the network call. Example: if the user hid 1.2, a later 1.2 keeps
                    // the card hidden, while 1.3 or a mandatory 1.2 shows it again.
                    ui {
                        // Een lopende of klaarstaande update niet overschrijven.
                        if (stand is Stand.Geen || stand is Stand.Beschikbaar) stand = Stand.Beschikbaar(uitkomst)

                        // Een andere of verplichte versie toont de kaart weer.
                        if (uitkomst.verplicht || uitkomst.manifest.versie != verborgenVoor) verborgen = false
                    }

                    // De zelftest installeert een gevonden update meteen.
                    if (zelftest) bijwerken()
                }
            }
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so the loop can stop; only ordinary Exceptions count as a
            // failed search.
            throw ce

        } catch (t: Exception) {
            log("zoeken mislukt: ${UpdateHttp.melding(t)}")

            if (zelftest) stopZelftest(1, UpdateHttp.melding(t))
        }
    }

    /**
     * De zoek-knop in Instellingen. Loopt er al een update of staat die klaar, dan wordt
     * alleen de kaart weer getoond.
     */
    fun zoekNu() {
        // Runs on the caller's thread and writes state directly; only the network search is
        // launched on the IO scope.
        val cfg = config
        val versie = BuildInfo.versie

        if (cfg == null || versie == null) {
            zoekStatus = ZoekStatus.NietBeschikbaar("Deze versie van Kijkdoosje zoekt niet naar updates (alleen een ge\u00efnstalleerde versie doet dat).")
            return
        }

        // During a download, restart, manual or failed stand, a new search would change nothing,
        // so the button status is cleared and the card is shown instead.
        if (stand !is Stand.Geen && stand !is Stand.Beschikbaar) {
            // De kaart neemt het over; open 'm zodat de gebruiker het ziet.
            zoekStatus = null
            verborgen = false
            return
        }

        zoekStatus = ZoekStatus.Bezig
        // ZoekNu.kt shows a Nieuw result in the button status too and keeps a running update.
        scope.launch { zoekNu(cfg, versie) }
    }

    /** De gebruiker kiest "Later": maak de kaart dicht voor deze versie. */
    fun later() {
        // Een verplichte update kent geen "later".
        if (stand.update?.verplicht == true) return

        // Cancelling makes BijwerkTaak reset the stand to Beschikbaar later, in its own
        // coroutine; the version remembered below comes from the same update either way.
        if (stand is Stand.Downloaden || stand is Stand.Bezig) {
            // Niet halverwege een download blijven hangen.
            annuleren()
        }

        // This is null when no update is shown, so the next version found always differs and shows
        // the card.
        verborgenVoor = stand.update?.manifest?.versie

        verborgen = true
    }

    /**
     * Bij het sluiten van de app: stopt de lopende taak en laat een klaargezette,
     * niet overgedragen update los.
     */
    fun bijAfsluiten() {
        // Cancelling the work job also lets its catch block delete the working folder.
        werkJob?.cancel()

        val vast = stand

        // Only a prepared update that never reached the helper is released; after a successful
        // overdragen the flag stays true and the helper keeps it.
        if (vast is Stand.Herstarten && !overgedragen.get()) {
            runCatching { vast.klaar.annuleren() }
            log("klaargezette update niet ge\u00efnstalleerd (app gesloten)")
        }
    }

    /** Breekt een lopende download/voorbereiding af. */
    fun annuleren() {
        werkJob?.cancel()
    }

    /** De gebruiker kiest "Bijwerken": download → voorbereiden → herstarten. */
    fun bijwerken() {
        // Takes the update from any stand that carries one; in Geen there is none, and the call
        // returns here.
        val nieuw = stand.update ?: return

        // Niet dubbel starten als er al iets loopt of klaarstaat
        when (stand) {
            is Stand.Downloaden, is Stand.Bezig, is Stand.Herstarten -> return
            else -> Unit
        }

        val cfg = config ?: return
        val bestand = nieuw.bestand

        if (bestand == null) {
            // Geen installer voor dit systeem: verwijs naar de handmatige download.
            stand = Stand.Handmatig(nieuw, "Er is nog geen installatiebestand van Kijkdoosje ${nieuw.manifest.versie} voor dit systeem. Kijk op voorbeeldsite.example.")

            // Zonder installer is er niets te installeren: de zelftest mislukt hier.
            if (zelftest) stopZelftest(1, "geen installer voor dit systeem")
            return
        }

        // stand is written on the caller's thread, which in self-test mode is zoekVanzelf on an IO
        // thread. Progress starts at 0 of the size given by the manifest.
        stand = Stand.Downloaden(nieuw, 0, bestand.grootte)
        // werkJob is kept so that later, annuleren and bijAfsluiten can cancel this download.
        werkJob = scope.launch { BijwerkTaak(bestand, cfg, nieuw)(this) }
    }

    // ===================== download → voorbereiden → overdragen =====================

    /** Downloadt de installer en bereidt de installatie voor. */
    private suspend fun bijwerkenBestand(bestand: Bestand, cfg: UpdateConfig, nieuw: Uitkomst.Nieuw) {
        // On cancellation or failure this folder is deleted below. Otherwise it stays, and
        // opruimen removes it in a later run once it is older than a day.
        val werk = maakWerkmap()

        try {
            // The progress callback writes stand directly, without ui; for example, 3,000,000 of
            // 12,000,000 bytes becomes Downloaden(nieuw, 3000000, 12000000).
            val installer = UpdateDownloader(cfg).download(bestand, werk, { gedaan, _ ->
                stand = Stand.Downloaden(nieuw, gedaan, bestand.grootte)
            })

            val voorbereid = voorbereiden(installer, nieuw.manifest.versie, werk)

            // Herstarten waits for the user unless this is the self-test, which hands over
            // straight away.
            if (voorbereid is Voorbereid.Klaar) {
                val herstarten = Stand.Herstarten(nieuw, voorbereid)
                zet(herstarten)
                if (zelftest) overdragen(herstarten)
            } else if (voorbereid is Voorbereid.Handmatig) {
                zet(Stand.Handmatig(nieuw, voorbereid.uitleg))
                if (zelftest) stopZelftest(1, voorbereid.uitleg)
            }
        } catch (ce: CancellationException) {
            // Deletes the partial download, then reverts to Beschikbaar so the user can start
            // again; ui still applies the reset although this coroutine is cancelled.
            Helper.verwijder(werk)
            ui { stand = Stand.Beschikbaar(nieuw) }
            throw ce

        } catch (t: Exception) {
            Helper.verwijder(werk)
            val melding = UpdateHttp.melding(t)
            log("bijwerken mislukt: $melding")
            // The update stays attached to Mislukt, so bijwerken can start from this stand again.
            zet(Stand.Mislukt(nieuw, melding))
            if (zelftest) stopZelftest(1, melding)
        }
    }

    /**
     * Draagt de klaargezette update over aan de helper. Lukt dat, dan sluit Kijkdoosje
     * af; mislukt het, dan wordt de klaargezette update losgelaten en meldt de stand
     * [Stand.Mislukt].
     */
    suspend fun overdragen(h: Stand.Herstarten): Boolean {
        // compareAndSet lets the handover happen at most once even when the UI and the self-test
        // call at the same time; a second caller gets false at once.
        if (!overgedragen.compareAndSet(false, true)) return false

        try {
            // h.klaar.start runs on IO, and any Throwable it throws counts as a failed handover.
            withContext(Dispatchers.IO) { overdragenHelper(h) }
            log("helper draait; Kijkdoosje sluit af")
            if (zelftest) {
                println("UPDATE-ZELFTEST: overgedragen aan de helper, Kijkdoosje sluit af")
                zelftestOvergedragen.complete(Unit)
            }
            return true
        } catch (t: Throwable) {
            // The prepared update is released and the flag is reset, so a new bijwerken from
            // Mislukt can prepare and hand over again.
            runCatching { h.klaar.annuleren() }
            // Een volgende poging mag opnieuw overdragen.
            overgedragen.set(false)
            val melding = UpdateHttp.melding(t)
            log("overdragen mislukt: $melding")
            // Written directly because overdragen can be called from both the UI and the
            // self-test's IO coroutine.
            stand = Stand.Mislukt(h.update, melding)
            if (zelftest) stopZelftest(1, melding)
            return false
        }
    }

    /** Start de helper op de klaargezette update. */
    private fun overdragenHelper(h: Stand.Herstarten) {
        h.klaar.start()
    }

    /**
     * Kiest het installatie-mechanisme voor dit systeem en bereidt de installatie voor.
     * Windows: [WindowsInstaller]; macOS: [MacInstaller] op de app-bundel;
     * anders (of zonder app-bundel) [Voorbereid.Handmatig].
     */
    internal fun voorbereiden(installer: File, versie: Versie, werk: File): Voorbereid {
        // Both installers get the same result path, which leesNabericht reads at the next start.
        val resultaat = File(AppDirs.data, RESULTAAT)

        return if (AppDirs.isWindows) {
            WindowsInstaller(BuildInfo.appLauncher).voorbereiden(installer, versie, werk, resultaat)
        } else if (AppDirs.isMac) {
            val bundle = BuildInfo.macBundle
                ?: return Voorbereid.Handmatig("Deze Kijkdoosje draait niet uit een app-bundel en kan zichzelf niet bijwerken.")
            // The identifier passed to MacInstaller depends only on whether the channel is
            // RELEASE; every other channel gets the second identifier.
            val id = if (BuildInfo.kanaal == Kanaal.RELEASE) "nl.example.kijkdoos" else "nl.example.kijkdoos.dev"

            MacInstaller(bundle, id).voorbereiden(installer, versie, werk, resultaat)
        } else {
            Voorbereid.Handmatig("Op dit systeem kan Kijkdoosje zichzelf niet bijwerken. Kijk op voorbeeldsite.example.")
        }
    }

    /** Een werkmap die de updater gebruikt in de tijdelijke map van het systeem. */
    internal fun maakWerkmap(): File = Files.createTempDirectory(WERKMAP_VOORVOEGSEL).toFile()

    /** Meldt de uitkomst van de zelftest in de log en geeft de exit-code door aan [zelftestStop]. */
    internal fun stopZelftest(exitCode: Int, waarom: String) {
        // Any code other than 0 prints MISLUKT, including 2 for a skipped test.
        val label = if (exitCode == 0) "GESLAAGD" else "MISLUKT"
        println("UPDATE-ZELFTEST $label: $waarom")

        // The callback runs on whichever thread reports the result; this method itself does not
        // stop the flow.
        zelftestStop(exitCode)
    }

    // ===================== nabericht na een gedraaide update =====================

    /** Leest de resultaat-regel van de vorige helper (als die er is), toont 'm en ruimt 'm op. */
    private fun leesNabericht() {
        val bestand = AppDirs.data.resolve(RESULTAAT)

        if (!bestand.isFile) return

        // A read failure gives an empty line, which parses to null. A leading byte-order mark is
        // stripped so the line still starts with "ok" or "mislukt", and only the first line
        // counts.
        val regel = runCatching { bestand.readText() }.getOrDefault("")
            .removePrefix("\uFEFF").lineSequence().firstOrNull().orEmpty().trim()

        // Weg ermee bij het aflezen: een volgende run toont 'm niet opnieuw.
        bestand.delete()
        log("resultaat vorige update: $regel")

        nabericht = parseNabericht(regel, BuildInfo.versie)
    }

    /**
     * Leest een resultaat-regel "ok <versie>" of "mislukt <versie> <reden>".
     * "ok" telt alleen als de versie de huidige is.
     */
    fun parseNabericht(regel: String, huidig: Versie?): Nabericht? {
        // limit = 3 keeps the spaces inside the reason: "mislukt 1.4.0 disk full" becomes
        // ["mislukt", "1.4.0", "disk full"]. A missing version, or one that Versie.parse returns
        // null for, gives null.
        val delen = regel.split(' ', limit = 3)
        val versie = delen.getOrNull(1)?.let { Versie.parse(it) } ?: return null

        // An "ok" for a version other than the running one is dropped, for example "ok 1.4.0"
        // while 1.3.0 runs. A failure is shown for any version, with its reason cut to 120
        // characters.
        return when (delen[0]) {
            "ok" -> if (versie == huidig) Nabericht.Gelukt(versie.toString()) else null
            "mislukt" -> Nabericht.NietGelukt(versie.toString(), delen.getOrNull(2).orEmpty().take(120))
            else -> null
        }
    }

    /** Verwijdert werkmappen ouder dan een dag en achtergebleven bijwerk-mappen naast de app-bundel ouder dan een uur. */
    internal fun opruimen() {
        // Ages come from lastModified, so a folder changed recently is kept even if it was created
        // long ago.
        val nu = System.currentTimeMillis()

        File(System.getProperty("java.io.tmpdir"))
            .listFiles(FileFilter { f -> f.name.startsWith(WERKMAP_VOORVOEGSEL) })
            ?.forEach {
                // 24 * 60 * 60_000 ms is one day; listFiles returns null for a folder it cannot
                // read, and the loop is then skipped.
                if (nu - it.lastModified() > 24 * 60 * 60_000L) Helper.verwijder(it)
            }

        BuildInfo.macBundle?.parentFile
            ?.listFiles(FileFilter { f -> f.name.startsWith(MacInstaller.KLAARZET_VOORVOEGSEL) })
            ?.forEach {
                // 60 * 60_000 ms is one hour; without a mac bundle this step does nothing.
                if (nu - it.lastModified() > 60 * 60_000L) Helper.verwijder(it)
            }
    }

    /**
     * The one-time message about the previous update's outcome, built by parseNabericht.
     */
    sealed interface Nabericht {
        data class Gelukt(val versie: String) : Nabericht

        data class NietGelukt(val versie: String, val reden: String) : Nabericht
    }

    /**
     * Every stand except Geen carries its update, so later, bijwerken and the card can read it at
     * any stage.
     */
    sealed interface Stand {
        val update: Uitkomst.Nieuw?

        data object Geen : Stand {
            override val update: Uitkomst.Nieuw? = null
        }

        data class Beschikbaar(override val update: Uitkomst.Nieuw) : Stand

        data class Downloaden(override val update: Uitkomst.Nieuw, val gedaan: Long, val totaal: Long) : Stand

        data class Bezig(override val update: Uitkomst.Nieuw, val tekst: String) : Stand

        /**
         * Not a data class, so two Herstarten values are equal only when they are the same object.
         */
        class Herstarten(override val update: Uitkomst.Nieuw, val klaar: Voorbereid.Klaar) : Stand

        data class Handmatig(override val update: Uitkomst.Nieuw, val uitleg: String) : Stand

        data class Mislukt(override val update: Uitkomst.Nieuw, val melding: String) : Stand
    }

    /**
     * Used only by the manual search button; zoekNu sets Bezig, Nieuw, Actueel, Fout and NietBeschikbaar.
     */
    sealed interface ZoekStatus {
        data object Bezig : ZoekStatus

        data class Actueel(val versie: String) : ZoekStatus

        data class Nieuw(val versie: String) : ZoekStatus

        data class Fout(val melding: String) : ZoekStatus

        data class NietBeschikbaar(val reden: String) : ZoekStatus
    }
}
