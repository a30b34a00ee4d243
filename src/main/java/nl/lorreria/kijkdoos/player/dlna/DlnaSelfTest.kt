/*
 * Runs an end-to-end DLNA test from the command line. It finds a renderer through the shared
 * discovery, serves a local file from a LocalFileServer bound to the address facing that renderer,
 * and drives a DlnaPlayback through play, pause, resume, seek, volume and stop. A ConsoleSink
 * receives the playback callbacks and keeps the last reported state in volatile fields, which the
 * test thread polls with waitFor. Each check is stored in an ordered map by record, and the exit
 * code is 0 only when every stored check is true. Muting must succeed before playback starts, and
 * the finally block restores mute, closes the server and detaches discovery.
 */
package nl.lorreria.kijkdoos.player.dlna

import java.io.File
import java.net.URI

/**
 * Echte end-naar-end-test: vindt de tv via SSDP, leest de beschrijving, biedt een **lokaal** bestand
 * op dit apparaat aan en laat de tv dat zelf ophalen en afspelen.
 *
 * De tv wordt vóór het afspelen gedempt; lukt dat niet, dan stopt de test. Alleen een bestaand
 * lokaal bestand wordt geaccepteerd; een link of stream wordt geweigerd.
 *
 * Start via `--dlna-selftest <lokaal bestand> <tv (naam, deel van naam of uuid)> [seconden]`. Elke
 * stap wordt met OK of FOUT gemeld; de uitkomst is 0 als alle stappen slagen.
 */
object DlnaSelfTest {

    /**
     * Returns 2 for bad usage, a refused path, or no or several matching tvs. It returns 1 when
     * muting or any check fails and 0 when all checks pass. The seconds argument defaults to 6
     * when it is missing or not an integer, so "abc" also gives 6.
     */
    fun run(args: List<String>): Int {
        val file = args.getOrNull(0)?.let(::File)
        val wanted = args.getOrNull(1)?.trim().orEmpty()
        val seconds = args.getOrNull(2)?.toIntOrNull() ?: 6
        if (file == null || wanted.isEmpty()) {
            println("Gebruik: --dlna-selftest <lokaal bestand> <tv-naam of uuid> [seconden] [logbestand]")
            return 2
        }
        // A path containing "://" is refused even if a file by that name exists. Otherwise it must
        // be an existing regular file, so directories are refused too.
        if (args[0].contains("://") || !file.isFile) {
            println("Geweigerd: alleen een bestaand LOKAAL bestand (geen link of stream): ${args[0]}")
            return 2
        }

        val t0 = System.currentTimeMillis()
        // Insertion order keeps the checks in the order they ran. Recording the same name twice
        // overwrites the earlier result.
        val checks = LinkedHashMap<String, Boolean>()

        // 1. Vind de tv via SSDP en zoek op de opgegeven naam of uuid.
        step(t0, "zoeken naar tv's (SSDP, 239.255.255.250:1900)")
        val discovery = DlnaRuntime.discovery.also { it.attach(); it.enable() }
        var device: DlnaDevice? = null
        val deadline = System.currentTimeMillis() + 12_000
        var reported = emptySet<String>()
        // Polls the shared device list every 200 ms for up to 12 s. Each udn is printed only once,
        // because reported holds the udns already shown.
        while (System.currentTimeMillis() < deadline && device == null) {
            val current = discovery.devices.value
            current.filter { it.udn !in reported }.forEach { d ->
                step(t0, "gevonden: ${d.label}  [${d.manufacturer} ${d.modelName}]  ${d.udn}  (${URI(d.location).host})")
            }
            reported = current.map { it.udn }.toSet()
            // An exact, case-insensitive match on udn, label or cleaned friendly name wins. Only
            // when nothing matches exactly is a substring match used, so "living" finds "Living
            // Room TV" only in the second step.
            val matches = current.filter {
                it.udn.equals(wanted, ignoreCase = true) || it.label.equals(wanted, ignoreCase = true) ||
                    DlnaDevice.cleanName(it.friendlyName).equals(wanted, ignoreCase = true)
            }.ifEmpty { current.filter { it.label.contains(wanted, true) || it.friendlyName.contains(wanted, true) } }
            when {
                // An ambiguous match ends the test at once instead of waiting for more devices to
                // appear.
                matches.size > 1 -> { step(t0, "Meer dan één tv past bij \"$wanted\"; geef de naam of uuid preciezer op."); discovery.detach(); return 2 }
                matches.size == 1 -> device = matches.first()
                else -> Thread.sleep(200)
            }
        }
        device ?: run { step(t0, "Geen tv gevonden die past bij \"$wanted\"."); discovery.detach(); return 2 }
        record(checks, t0, "tv gevonden via SSDP: ${device.label}", true)
        record(checks, t0, "beschrijving gelezen (AVTransport ${device.avTransport.controlUrl})", true)
        record(checks, t0, "RenderingControl aanwezig (volume en dempen)", device.renderingControl != null)

        // 2. Bied het lokale bestand aan op de LAN-kant, gericht naar deze tv.
        val tvHost = URI(device.location).host
        // The local address is chosen from the tv's host, and the server URL built from it is the
        // address the tv is told to fetch.
        val local = LocalFileServer.localAddressFor(tvHost)
        val server = LocalFileServer(file, local)
        step(t0, "testbestand aangeboden op ${server.url}")

        val renderer = DlnaRenderer(device)
        var exit = 1
        var mutedBefore: Boolean? = null
        try {
            // If reading the mute state fails, this stays null and the finally block leaves mute
            // as it is.
            mutedBefore = runCatching { renderer.getMute() }.getOrNull()
            // Dempen is verplicht: zonder dempen wordt niet getest.
            val muteOk = runCatching { renderer.setMute(true); renderer.getMute() == true }.getOrDefault(false)
            record(checks, t0, "tv gedempt vóór het afspelen", muteOk)
            if (!muteOk) {
                step(t0, "Gestopt: de tv kon niet gedempt worden en deze test speelt nooit met geluid.")
                return 1
            }
            val sink = ConsoleSink { step(t0, it) }
            val playback = DlnaPlayback(renderer, sink, DlnaRuntime.executor, 500L)
            // Afspelen: de tv haalt het bestand zelf op bij de lokale server.
            playback.start(server.url, "Kijkdoosje zelftest", 0L, false)
            // The wait also ends early on a failure, but the check passes only when the sink
            // reports playing.
            record(checks, t0, "tv speelt (binnen 25 s)", waitFor(25_000) { sink.playing || sink.failed != null } && sink.playing)
            step(t0, "formaat: ${playback.mime}")
            if (sink.playing) {
                // Half of the requested time plays before the pause step and half after the volume
                // step. With 6 seconds, each sleep is 3000 ms.
                Thread.sleep(seconds * 1000L / 2)
                record(checks, t0, "positie loopt (${sink.time} ms van ${sink.length} ms)", sink.time > 0)
                // Pauze: wacht tot de tv het bevestigt, dan moet de positie stilstaan.
                playback.setPaused(true)
                record(checks, t0, "pauze", waitFor(6_000) { sink.paused })
                // Waits 800 ms after the pause is confirmed, samples the position, then waits
                // another 1500 ms. A drift of at most 500 ms counts as standing still.
                Thread.sleep(800); val held = sink.time; Thread.sleep(1500)
                record(checks, t0, "positie staat stil in pauze (${DlnaXml.formatTime(held)})", sink.time - held <= 500)
                // Verder spelen, dan spoelen naar ~15 s.
                playback.setPaused(false)
                record(checks, t0, "verder spelen", waitFor(6_000) { sink.playing })
                // Targets 15 s when the reported length exceeds 20 s, and the midpoint otherwise.
                // For example, a length of 12000 gives 6000, which is accepted within 5000..11000.
                val target = if (sink.length > 20_000) 15_000L else sink.length / 2
                playback.seek(target)
                record(checks, t0, "spoelen naar ${DlnaXml.formatTime(target)}", waitFor(8_000) { sink.time in (target - 1_000)..(target + 5_000) })
                // Volume één stap wijzigen en daarna terugzetten.
                val before = runCatching { renderer.getVolume() }.getOrNull()
                if (before != null) {
                    // Steps one down from 50 or above and one up below it, so 50 becomes 49 and 10
                    // becomes 11. The restore afterwards is waited for but not recorded as a
                    // check.
                    val test = if (before >= 50) before - 1 else before + 1
                    playback.setVolume(test)
                    record(checks, t0, "volume (SetVolume $test)", waitFor(4_000) { runCatching { renderer.getVolume() }.getOrNull() == test })
                    playback.setVolume(before)
                    waitFor(4_000) { runCatching { renderer.getVolume() }.getOrNull() == before }
                } else {
                    record(checks, t0, "volume uitlezen", false)
                }
                Thread.sleep(seconds * 1000L / 2)
            }
            // Stop op de tv zelf.
            playback.close(true)
            // Wacht tot openstaande opdrachten klaar zijn voordat we de toestand lezen.
            DlnaRuntime.flush(10_000)
            val stoppedState = runCatching { renderer.transportInfo().state }.getOrDefault("?")
            // A state of "?" from a failed query fails this check.
            record(checks, t0, "gestopt (toestand $stoppedState)", stoppedState == "STOPPED" || stoppedState == "NO_MEDIA_PRESENT")
            record(checks, t0, "geen foutmelding van de tv${sink.failed?.let { ": $it" } ?: ""}", sink.failed == null)
            // De tv moet het bestand met een geslaagde GET hebben opgehaald.
            record(checks, t0, "tv haalde het testbestand op (${server.requests.size} verzoeken)",
                server.requests.any { it.startsWith("GET") && it.contains("→ 20") })
            server.requests.forEach { step(t0, "  bestand: $it") }
            // If an exception leaves the try block, exit keeps its initial value of 1.
            exit = if (checks.values.all { it }) 0 else 1
        } finally {
            // Unmutes only when the tv was read as unmuted before the test. If it was muted or
            // unknown, mute stays on.
            if (mutedBefore == false) runCatching { renderer.setMute(false) }  // herstel dempen, ook bij fout
            server.close()
            discovery.detach()
        }
        println(if (exit == 0) "DLNA-ZELFTEST GESLAAGD" else "DLNA-ZELFTEST MISLUKT")
        return exit
    }

    /**
     * Polls every 100 ms until the deadline, then checks once more, so a condition met during the
     * last sleep still counts.
     */
    private fun waitFor(ms: Long, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { if (cond()) return true; Thread.sleep(100) }
        return cond()
    }

    /**
     * Prefixes every line with the milliseconds elapsed since t0.
     */
    private fun step(t0: Long, s: String) {
        val ms = System.currentTimeMillis() - t0
        println("[$ms ms] $s")
    }

    /**
     * The OK and FOUT labels are padded to the same width so the check names line up.
     */
    private fun record(checks: LinkedHashMap<String, Boolean>, t0: Long, name: String, ok: Boolean) {
        checks[name] = ok
        step(t0, (if (ok) "OK   " else "FOUT ") + name)
    }

    /** Logt de afspeel-callbacks en houdt de laatst gemelde toestand bij. */
    private class ConsoleSink(private val log: (String) -> Unit) : DlnaPlayback.Sink {
        @Volatile var playing = false
        @Volatile var paused = false
        @Volatile var time = 0L
        @Volatile var length = 0L
        @Volatile var failed: String? = null
        private var last = ""
        /**
         * Suppresses a message identical to the previous one. last is updated whether or not the
         * message was logged.
         */
        private fun note(s: String) { if (s != last) log("tv: $s"); last = s }
        override fun loading() = note("laden")
        override fun state(playing: Boolean, paused: Boolean) {
            this.playing = playing; this.paused = paused
            note(if (playing) "speelt" else if (paused) "pauze" else "stil")
        }
        /**
         * Position updates are only stored, never logged, so they do not flood the output.
         */
        override fun position(timeMs: Long, lengthMs: Long) { time = timeMs; length = lengthMs }
        override fun ended() { playing = false; note("einde") }
        override fun stoppedOnTv() { playing = false; note("gestopt op de tv") }
        /**
         * Logs directly, without duplicate suppression, and clears playing. Setting failed ends
         * the 25 s wait in run early.
         */
        override fun failed(message: String, cause: DlnaException?) { failed = message; playing = false; log("tv: FOUT $message") }
        override fun notice(message: String) = log("tv-melding: $message")
        override fun volume(level: Int?, muted: Boolean?) = log("tv: volume ${level ?: "?"}" + if (muted == true) " (gedempt)" else "")
        override fun format(mime: String) = log("tv: formaat $mime")
    }
}
