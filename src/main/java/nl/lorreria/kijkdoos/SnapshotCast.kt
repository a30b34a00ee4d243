/*
 * Runs a complete cast test without a screen or sound. It renders PlayerScreen in an off-screen
 * Compose scene and serves the test file over two local links. It then takes the player through
 * local playback, finding the fake TV over SSDP, casting, pause, seek and volume, switching items,
 * a stop from the TV's remote, and casting back. The scene only advances when frame() renders it,
 * and waitRender polls conditions between frames. Each check records a named result, and the
 * finally block always closes everything and exits with 0 only if every recorded check passed.
 */
package nl.lorreria.kijkdoos

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.flow.MutableSharedFlow
import nl.lorreria.kijkdoos.player.CastTarget
import nl.lorreria.kijkdoos.player.VlcEngine
import nl.lorreria.kijkdoos.player.VlcRuntime
import nl.lorreria.kijkdoos.player.dlna.DlnaDevice
import nl.lorreria.kijkdoos.player.dlna.DlnaHttp
import nl.lorreria.kijkdoos.player.dlna.DlnaRenderer
import nl.lorreria.kijkdoos.player.dlna.DlnaRuntime
import nl.lorreria.kijkdoos.player.dlna.LocalFileServer
import nl.lorreria.kijkdoos.ui.player.PlayerScreen
import nl.lorreria.kijkdoos.ui.player.clock
import nl.lorreria.kijkdoos.ui.theme.KijkdoosTheme
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * Zelfstandige test van de volledige casttocht, zonder geluid:
 *
 *  1. testbestand lokaal spelen;
 *  2. nep-tv verschijnt in de lijst met ontvangers (SSDP);
 *  3. casten: het lokale beeld stopt, de tv speelt vanaf de lokale plek;
 *  4. pauze, verder, spoelen naar 0:12 en volume op de tv;
 *  5. wissel naar item 2: de cast-sessie loopt door met de nieuwe link;
 *  6. de nep-tv stopt via de "afstandsbediening": de speler pauzeert,
 *     er wordt niet vanzelf opnieuw gecast, en een klik op ▶ speelt
 *     verder vanaf de plek van de tv;
 *  7. terug op deze computer: lokaal verder vanaf de plek van de tv.
 *
 * Bij de belangrijke stappen een PNG naast [outFile]. Het proces eindigt
 * met exitcode 0 als alle checks slaagden, anders 1.
 */
fun snapshotCastFlow(file: File, outFile: File?, tmpHome: File) {
    // De test wil beeld (om te zien en om knoppen te vinden) maar geen
    // geluid uit de luidsprekers.
    System.setProperty("kijkdoos.stil", "1")
    // Screenshots go next to outFile. Without one, they go into the working directory with base
    // "castflow", giving names such as "castflow-1-lokaal.png".
    val outDir = outFile?.absoluteFile?.parentFile ?: File(".").absoluteFile
    val base = outFile?.nameWithoutExtension ?: "castflow"
    val t0 = System.currentTimeMillis()
    // LinkedHashMap keeps the checks in the order they ran. A repeated name would overwrite its
    // earlier result, so only the last outcome per name counts.
    val checks = LinkedHashMap<String, Boolean>()
    // Times are milliseconds since t0, so the log shows how long each step took.
    fun stap(s: String) = println("[${System.currentTimeMillis() - t0} ms] $s")
    // Returns ok so a caller can abort on a failed precondition, as step 2 does.
    fun check(naam: String, ok: Boolean): Boolean {
        checks[naam] = ok
        stap("${if (ok) "OK   " else "FOUT "}$naam")
        return ok
    }

    // Both servers use the local address LocalFileServer picks for the SSDP multicast group, the
    // network where receivers are discovered.
    val adres: InetAddress = LocalFileServer.localAddressFor("239.255.255.250")
    val server = LocalFileServer(file, adres) // link voor item 1
    // A separate server gives item 2 its own URL, so its request log only shows fetches of the new
    // link.
    val server2 = LocalFileServer(file, adres) // tweede link naar hetzelfde bestand (item 2)
    stap("testbestand aangeboden op ${server.url} en ${server2.url}")
    // The extra buffer lets tryEmit return at once instead of suspending. A null target means go
    // back to local playback (step 7).
    val opdrachten = MutableSharedFlow<CastTarget?>(extraBufferCapacity = 4)
    // Set from inside composition through onEngineChange; it stays null until PlayerScreen reports
    // an engine.
    var engine: VlcEngine? = null
    // Compose snapshot state: changing it recomposes the scene at the next render, which swaps the
    // player through key(item).
    var item by mutableIntStateOf(1)

    // Density 1 makes dp equal to pixels, so the fixed coordinates used for clicks and in findGold
    // refer to this 1600x1000 image.
    val scene = ImageComposeScene(width = 1600, height = 1000, density = Density(1f)) {
        KijkdoosTheme {
            // key(item): bij een ander item komt er een nieuwe speler in
            // plaats van dat de oude hergebruikt wordt.
            key(item) {
                PlayerScreen(
                    streamUrl = if (item == 1) server.url else server2.url,
                    title = if (item == 1) "Testbestand (lokaal)" else "Testbestand, deel 2",
                    false,
                    "",
                    onBack = {},
                    castRequests = opdrachten,
                    onEngineChange = { engine = it },
                )
            }
        }
    }
    // Discovery starts only after the scene exists. Found receivers are then read from
    // VlcRuntime.castTargets.
    DlnaRuntime.discovery.enable() // zoeken naar ontvangers (SSDP) aanzetten

    // Reference point for scene time: every render gets the nanoseconds elapsed since here.
    val start = System.nanoTime()
    // frame() beweegt de muis ongeveer elke seconde een klein stukje,
    // heen en weer tussen x 300 en 302.
    var laatsteBeweging = 0L
    // Holds the latest rendered image. frame() closes the previous one before replacing it, so
    // only one is open at a time.
    var afbeelding = scene.render(0L)
    fun frame() {
        val nu = System.nanoTime() - start
        // Example: at 1.2 s elapsed the whole second 1 is odd, so x is 302; at 2.4 s it is 300.
        if (nu - laatsteBeweging > 1_000_000_000L) {
            laatsteBeweging = nu
            val x = if ((nu / 1_000_000_000L) % 2L == 0L) 300f else 302f
            scene.sendPointerEvent(PointerEventType.Move, Offset(x, 500f))
        }
        afbeelding.close()
        afbeelding = scene.render(nu)
    }
    // Renders, tests, then sleeps about 80 ms. After the deadline cond is evaluated once more
    // without rendering. With { false } it is simply a timed wait that keeps rendering.
    fun waitRender(ms: Long, cond: () -> Boolean): Boolean {
        val einde = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < einde) {
            frame()
            if (cond()) return true
            Thread.sleep(80)
        }
        return cond()
    }
    // Renders a fresh frame first, so the PNG shows the current state rather than the last poll's
    // image.
    fun save(naam: String) {
        frame()
        val bestand = File(outDir, "$base-$naam.png")
        bestand.writeBytes(afbeelding.encodeToData(EncodedImageFormat.PNG)!!.bytes)
        stap("opgeslagen: ${bestand.absolutePath}")
    }
    // Any failure while asking the renderer gives "?", which never matches the states the checks
    // expect.
    fun tvState(dev: DlnaDevice) = runCatching { DlnaRenderer(dev).transportInfo().state }.getOrDefault("?")
    // Counts GET entries in the second server's log; comparing counts before and after shows
    // whether the TV fetched the link again.
    fun gets() = server2.requests.count { it.startsWith("GET") }

    // Only the end of the try sets this. An early return or an exception leaves 1, and the finally
    // block still runs.
    var exit = 1
    try {
        // 1. lokaal spelen en stil
        check("lokaal beeld (VLC, stil)", waitRender(60_000) {
            // Local playback must be running and the share of the image measured by videoShare
            // must exceed 0.15.
            engine?.playing?.value == true && videoShare(afbeelding) > 0.15
        })
        val e = engine ?: error("geen engine")
        // Up to 15 s for 5 s of playback, so there is a real position to carry over to the TV. The
        // result is not checked.
        waitRender(15_000) { e.time.value >= 5_000L }
        save("1-lokaal")

        // 2. nep-tv in de receiverlijst
        val gevonden = waitRender(15_000) {
            VlcRuntime.castTargets.value.any {
                it is CastTarget.Dlna && it.device.udn.startsWith(FAKE_UDN_PREFIX)
            }
        }
        stap("ontvangers: ${VlcRuntime.castTargets.value.joinToString { "${it.name} [${it.detail}]" }.ifEmpty { "geen" }}")
        // This return still passes through finally, which exits with 1.
        if (!check("nep-tv gevonden via SSDP", gevonden)) return
        val tv = VlcRuntime.castTargets.value.first {
            it is CastTarget.Dlna && it.device.udn.startsWith(FAKE_UDN_PREFIX)
        }

        // 3. casten; het lokale beeld hoort te stoppen, de tv speelt
        val lokaleStartPlek = e.time.value
        stap("lokaal op ${clock(lokaleStartPlek)}; casten naar ${tv.name}")
        opdrachten.tryEmit(tv)
        // time above 1 s shows the TV is reporting positions, not just that the target was set.
        check("tv speelt (positie van de tv in de tijdlijn)", waitRender(30_000) {
            e.castTarget.value?.id == tv.id && e.playing.value && e.time.value > 1_000
        })
        // De tv hoort te beginnen bij de lokale plek (2 s speling).
        check(
            "tv begon bij de lokale plek (lokaal ${clock(lokaleStartPlek)}, tv ${clock(e.time.value)})",
            e.time.value >= lokaleStartPlek - 2_000,
        )
        // het lokale beeld hoort gestopt te zijn
        check("lokale weergave gestopt (geen beeld van VLC meer)", videoShare(afbeelding) < 0.05)

        // 4. pauze en verder op de tv
        e.setPaused(true)
        check("pauze op de tv", waitRender(6_000) { e.paused.value })
        e.setPaused(false)
        check("verder op de tv", waitRender(6_000) { e.playing.value })

        // spoelen op de tv
        e.seekTo(12_000)
        check("spoelen op de tv naar 0:12", waitRender(8_000) {
            // The window starts just below 0:12 and allows several seconds of continued playback
            // after the seek.
            e.time.value in 11_000L..17_000L
        })

        // volume van de tv uitlezen en zetten
        val vol = e.tvVolume.value
        check("volume van de tv uitgelezen (${vol ?: "?"})", vol != null)
        e.setTvVolume(25)
        check("volume van de tv op 25", waitRender(4_000) { e.tvVolume.value == 25 })
        waitRender(2_500) { false } // het beeld even laten bijwerken
        save("2-tv")

        // het cast-knop-menu openen door op de gouden knop te klikken
        val goudPunt = findGold(afbeelding)
        if (goudPunt != null) {
            // A press with only the primary button, then a release at the same point, forms a
            // click.
            scene.sendPointerEvent(PointerEventType.Press, goudPunt, buttons = PointerButtons(true, false, false, false, false))
            scene.sendPointerEvent(PointerEventType.Release, goudPunt)
            waitRender(1_500) { false }
            save("3-menu")
        } else {
            stap("cast-knop niet gevonden in beeld; menu overgeslagen")
        }

        // 5. wissel naar item 2
        e.stop()
        item = 2
        // Identity comparison: only a newly reported engine object passes.
        check("nieuwe speler voor item 2", waitRender(5_000) { engine !== e })
        val e2 = engine ?: error("geen engine")
        // de cast-sessie loopt door: de tv speelt de nieuwe link zonder
        // dat de ontvanger opnieuw gekozen wordt
        check("tv speelt item 2 (nieuwe link, cast-sessie liep door)", waitRender(30_000) {
            e2.castTarget.value?.id == tv.id && e2.playing.value && e2.time.value > 1_000
        })
        // een geslaagde GET op de tweede link bewijst dat de tv de nieuwe
        // link ophaalde
        check("tv haalde de nieuwe link op", server2.requests.any { it.startsWith("GET") && it.contains("→ 20") })
        check("lokale weergave staat stil bij item 2", videoShare(afbeelding) < 0.05)
        waitRender(2_000) { false }
        save("4-wissel")

        // 6. de nep-tv stopt via de "afstandsbediening"
        val dev = (tv as CastTarget.Dlna).device
        // Baselines taken before the stop, to detect a spontaneous end or a new fetch afterwards.
        val eindenVoor = e2.endCount.value
        val getsVoor = gets()
        // The path is resolved against the root of the device's location URL, so only its scheme,
        // host and port are kept.
        val stopUrl = URI(dev.location).resolve("/test/afstandsbediening-stop").toString()
        // Any non-null response body counts as the button having been pressed.
        val afstandGedrukt = DlnaHttp.fetchText(stopUrl) != null
        check("nep-tv: Stop op de afstandsbediening", afstandGedrukt)
        // de speler merkt de stop op de tv: pauze, geen einde
        check("speler: gestopt op de tv (pauze, geen einde)", waitRender(8_000) {
            e2.tvStopped.value && e2.paused.value && !e2.ended.value
        })
        // niet vanzelf opnieuw casten: de tv blijft stil
        waitRender(10_000) { false }
        // Passes only if the player still sees the TV as stopped, there was no new end, the second
        // server got no new GET and the TV reports STOPPED or NO_MEDIA_PRESENT.
        check(
            "niet vanzelf opnieuw gecast (tv ${tvState(dev)}, ${gets() - getsVoor} nieuwe verzoeken)",
            e2.tvStopped.value && e2.endCount.value == eindenVoor
                && gets() == getsVoor && tvState(dev) in setOf("STOPPED", "NO_MEDIA_PRESENT")
        )
        save("5-gestopt")

        // midden in het beeld klikken: ▶ hoort weer op de tv te spelen,
        // vanaf de plek van de tv
        val gestoptOp = e2.time.value
        // The same point frame() moves the pointer around, in the middle of the video area.
        scene.sendPointerEvent(PointerEventType.Press, Offset(300f, 500f), buttons = PointerButtons(true, false, false, false, false))
        scene.sendPointerEvent(PointerEventType.Release, Offset(300f, 500f))
        check("▶ speelt weer op de tv", waitRender(30_000) {
            !e2.tvStopped.value && e2.playing.value && tvState(dev) == "PLAYING"
        })
        // Allows 2 s of slack, as in step 3.
        val verder = waitRender(8_000) { e2.time.value >= gestoptOp - 2_000 }
        check(
            "verder vanaf de plek van de tv (gestopt ${clock(gestoptOp)}, nu ${clock(e2.time.value)})",
            verder,
        )

        // 7. terug op deze computer: lokaal verder vanaf de tv-plek
        val opTv = e2.time.value
        // A null target asks the engine to leave the TV and play on this computer.
        opdrachten.tryEmit(null)
        check("terug op deze computer (lokaal beeld)", waitRender(30_000) {
            e2.castTarget.value == null && e2.playing.value && videoShare(afbeelding) > 0.15
        })
        // Waits for VLC's time reports, as in step 6. Example: TV at 0:40 means local playback
        // must report at least 0:38.
        val lokaal = waitRender(8_000) { e2.time.value >= opTv - 2_000 }
        check(
            "lokaal verder vanaf de plek van de tv (tv ${clock(opTv)}, lokaal ${clock(e2.time.value)})",
            lokaal,
        )
        waitRender(1_500) { false }
        save("6-terug")

        // The full request logs of both servers are printed for diagnosis, whatever the outcome.
        for (r in server.requests) stap("bestand 1: $r")
        for (r in server2.requests) stap("bestand 2: $r")
        // One failed check anywhere makes the exit code 1.
        exit = if (checks.values.all { it }) 0 else 1
    } finally {
        // The scene closes first. Pending VLC and DLNA work is then given time before the servers
        // it may still use are closed.
        scene.close()
        // hoogstens 5 s wachten tot het openstaande VLC-werk klaar is
        runCatching { VlcRuntime.executor.submit {}[5, TimeUnit.SECONDS] }
        DlnaRuntime.flush(5_000) // openstaand DLNA-werk afronden voordat de servers dichtgaan
        server.close()
        server2.close()
        println(if (exit == 0) "CAST-TEST GESLAAGD" else "CAST-TEST MISLUKT")
        tmpHome.deleteRecursively()
        // exitProcess never returns, so this function always ends the program.
        exitProcess(exit)
    }
}

/**
 * Scans rows 8 to 80 from x 1000 to the right edge for gold-coloured pixels and returns the
 * average position of the matches. At least 12 matches are required, so a few stray pixels are not
 * taken for the button.
 */
private fun findGold(image: Image): Offset? {
    // Zoek de gouden cast-knop rechts in de bovenste balk.
    val bitmap = Bitmap.makeFromImage(image)
    try {
        var sx = 0L; var sy = 0L; var n = 0
        for (y in 8..80) for (x in 1000 until image.width) {
            val c = bitmap.getColor(x, y)
            // The colour is a packed ARGB int; the shifts take red, green and blue as 0 to 255.
            val r = (c shr 16) and 0xFF; val g = (c shr 8) and 0xFF; val b = c and 0xFF
            if (r in 190..235 && g in 160..195 && b in 80..130) { sx += x; sy += y; n++ }
        }
        // Integer division: for example, sx 14 000 over 12 matches gives x 1166.
        return if (n >= 12) Offset((sx / n).toFloat(), (sy / n).toFloat()) else null
    } finally {
        // The bitmap is closed on every exit, including when getColor throws.
        bitmap.close()
    }
}

/**
 * The fake TV is recognised only by this UDN prefix, so other receivers on the network are
 * ignored.
 */
private const val FAKE_UDN_PREFIX = "uuid:kijkdoos-nep-"
