package nl.lorreria.kijkdoos.player.dlna

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import nl.lorreria.kijkdoos.player.CastTarget
import nl.lorreria.kijkdoos.player.NepTv
import nl.lorreria.kijkdoos.player.TestMedia
import nl.lorreria.kijkdoos.player.TestMedia.waitFor
import nl.lorreria.kijkdoos.player.VlcEngine
import nl.lorreria.kijkdoos.player.VlcRuntime
import org.junit.jupiter.api.AfterAll

/** Discovery of and casting to the nep-tv stand-in, over 127.0.0.1 only. */
class DlnaCastTest {
    companion object {
        /**
         * Started as soon as the companion loads and closed in stop after all tests.
         */
        private val tv = NepTv("Nep TV test")

        private val device: DlnaDevice by lazy { find(tv) }

        /** A nep-tv as SsdpDiscovery finds it with a unicast search on 127.0.0.1. */
        private fun find(tv: NepTv): DlnaDevice {
            // listenNotify = false limits discovery to answers to its own search, sent to the
            // nep-tv's SSDP port.
            val discovery = SsdpDiscovery(InetSocketAddress("127.0.0.1", tv.ssdpPort), listenNotify = false)
            // attach comes before enable, and detach in finally stops discovery whether or not a
            // device turned up.
            discovery.attach(); discovery.enable()
            try {
                assertTrue(waitFor(10_000) { discovery.devices.value.isNotEmpty() }, "nep-tv gevonden")
                // single() fails if more than one device answered.
                return discovery.devices.value.single()
            } finally { discovery.detach() }
        }

        private val loopback = InetAddress.getLoopbackAddress()
        /**
         * The port is bound and freed at once, so nothing listens on it when the test uses it.
         */
        private fun closedPort() = ServerSocket(0, 1, loopback).use { it.localPort }

        @AfterAll @JvmStatic fun stop() = tv.close()
    }

    /** Keeps what DlnaPlayback reports. */
    private class Sink : DlnaPlayback.Sink {
        /**
         * The fields are volatile because playback reports from its own threads while waitFor
         * reads them from the test thread.
         */
        @Volatile var playing = false
        @Volatile var paused = false
        @Volatile var time = 0L
        @Volatile var level: Int? = null
        @Volatile var stoppedOnTv = false
        @Volatile var failed: String? = null
        override fun loading() { playing = false }
        override fun state(playing: Boolean, paused: Boolean) { this.playing = playing; this.paused = paused }
        override fun position(timeMs: Long, lengthMs: Long) { time = timeMs }
        override fun ended() {}
        override fun stoppedOnTv() { playing = false; stoppedOnTv = true }
        override fun failed(message: String, cause: DlnaException?) { failed = message }
        override fun notice(message: String) = println("melding: $message")
        /**
         * A null level leaves the last known volume in place.
         */
        override fun volume(level: Int?, muted: Boolean?) { if (level != null) this.level = level }
    }

    @Test
    fun `SsdpDiscovery finds the nep-tv and reads its description`() {
        assertEquals("uuid:kijkdoos-nep-1", device.udn)
        assertEquals("Nep TV test", device.label)
        assertEquals("http://127.0.0.1:${tv.httpPort}/ctl/AVTransport", device.avTransport.controlUrl)
        assertNotNull(device.renderingControl)
    }

    @Test
    fun `casts a served file, then pause, seek, volume, stop on the tv and close`() {
        val renderer = DlnaRenderer(device)
        val sink = Sink()
        LocalFileServer(TestMedia.longClip, loopback).use { server ->
            val playback = DlnaPlayback(renderer, sink, pollMs = 200)
            // The title holds characters that are special in XML, and playback must still start.
            playback.start(server.url, "Testclip <1> & co", 0, false)
            assertTrue(waitFor(10_000) { sink.playing }, "speelt op de tv")
            // The .mkv file gives the Matroska MIME type.
            assertEquals("video/x-matroska", playback.mime)
            // The file server's request log proves the tv fetched the file with a GET that got
            // 200.
            assertTrue(waitFor(5_000) { server.requests.any { it.startsWith("GET") && "→ 200" in it } }, "tv haalde het bestand op")
            assertTrue(waitFor(3_000) { sink.time > 0 }, "positie loopt")

            playback.setPaused(true)
            assertTrue(waitFor(3_000) { sink.paused && !sink.playing }, "pauze")
            // The renderer is asked directly, so pause is checked on the tv and not only in the
            // Sink.
            assertEquals("PAUSED_PLAYBACK", renderer.transportInfo().state)
            playback.setPaused(false)
            assertTrue(waitFor(3_000) { sink.playing }, "verder")
            playback.seek(20_000)
            assertTrue(waitFor(3_000) { sink.time >= 20_000 }, "gespoeld")
            assertTrue(renderer.positionInfo().relTimeMs >= 20_000)
            playback.setVolume(35)
            assertTrue(waitFor(3_000) { sink.level == 35 }, "volume")
            assertEquals(35, renderer.getVolume())

            // The nep-tv stops on its own, as if by remote control, and playback must report it
            // through stoppedOnTv.
            tv.remoteStop()
            assertTrue(waitFor(10_000) { sink.stoppedOnTv }, "gestopt op de tv")

            // After a stop on the tv the same playback can start again.
            playback.start(server.url, "Testclip", 0, false)
            assertTrue(waitFor(10_000) { sink.playing }, "speelt weer")
            playback.close()
            // The stop is checked only after DlnaRuntime.flush, so the stop from close can reach
            // the tv before its state is read.
            DlnaRuntime.flush(5_000)
            assertEquals("STOPPED", renderer.transportInfo().state)
            // No step of the whole run may have reported a failure.
            assertEquals(null, sink.failed)
        }
    }

    @Test
    fun `a tv that answers the first state query with a fault still gets the stream`() {
        NepTv("Nep TV leeg", "--fout-zonder-media").use { empty ->
            val sink = Sink()
            LocalFileServer(TestMedia.longClip, loopback).use { server ->
                val playback = DlnaPlayback(DlnaRenderer(find(empty)), sink, pollMs = 200)
                playback.start(server.url, "Testclip", 0, false)
                // The wait ends on playing or on failure, and only playing passes. Any failure
                // message becomes the assertion text.
                assertTrue(waitFor(10_000) { sink.playing || sink.failed != null } && sink.playing, sink.failed)
                playback.close()
            }
        }
    }

    @Test
    fun `a stream the tv cannot open fails the cast`() {
        val sink = Sink()
        val playback = DlnaPlayback(DlnaRenderer(device), sink, pollMs = 200)
        // Nothing listens on the stream port, so the tv cannot open the URL and the cast must
        // fail.
        playback.start("http://127.0.0.1:${closedPort()}/weg.mp4", "Weg", 0, false)
        assertTrue(waitFor(10_000) { sink.failed != null }, "mislukt")
        playback.close()
    }

    @Test
    fun `a refused action arrives as a UPnP fault with its Dutch text`() {
        // The nep-tv refuses the FRAME seek unit with a SOAP fault.
        val e = assertFailsWith<DlnaException> { DlnaRenderer(device).seek("0:00:01", "FRAME") }
        assertEquals(DlnaException.Kind.Fault, e.kind)
        assertEquals(710, e.code)
        // The Dutch text ends with the fault code in brackets.
        assertEquals("Op deze manier spoelen kan de tv niet. (foutcode 710)", e.dutch)
    }

    @Test
    fun `an unreachable tv ends the cast with a CastProblem that says so`() {
        val clip = TestMedia.clip.path
        val port = closedPort()
        // A made-up device whose control URL points at a closed port, so the first call cannot
        // connect.
        val avt = DlnaService(device.avTransport.serviceType, "avt", "http://127.0.0.1:$port/ctl", null, null)
        val dead = DlnaDevice("uuid:weg", "Weg", "", "", "", "http://127.0.0.1:$port/d.xml", avt, null, null)
        val engine = VlcEngine()
        try {
            engine.cast(CastTarget.Dlna(dead), clip, 0)
            assertTrue(waitFor(10_000) { engine.error.value }, "fout")
            val problem = assertNotNull(engine.castProblem)
            assertEquals(DlnaException.Kind.Unreachable, problem.kind)
            // The problem text equals the Dutch text for an unreachable GetTransportInfo, which
            // shows that call comes first in a cast.
            assertEquals(DlnaException(DlnaException.Kind.Unreachable, "GetTransportInfo").dutch, problem.message)
        } finally {
            // The cast target is global in VlcRuntime, so it is reset here for the tests that
            // follow.
            VlcRuntime.setCastTarget(null)
            engine.release()
        }
    }
}
