/*
 * Plays the ffmpeg test clip through VlcEngine and follows its StateFlows with polling waits:
 * playing, frame ticks, length, tracks, pause, seek and end. A second test plays a missing file
 * and expects the error state. Each engine is released in a finally block, so a failed assertion
 * does not leave libVLC playing into the next test.
 */
package nl.lorreria.kijkdoos.player

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import nl.lorreria.kijkdoos.player.TestMedia.waitFor

class VlcEngineTest {
    /**
     * Reading TestMedia.clip first runs TestMedia's init, which sets the quiet and data-folder
     * properties before any VlcEngine exists. It then builds the clip with ffmpeg once.
     */
    private val clip = TestMedia.clip

    @Test
    fun `plays a clip through the callback surface, pauses, seeks and lists its tracks`() {
        val engine = VlcEngine()
        try {
            engine.play(clip.path)
            assertTrue(waitFor(15_000) { engine.playing.value }, "speelt")
            val tick = engine.frameTick.value
            // At 25 frames per second, more than 20 ticks show frames reaching the callback
            // surface, not just that the state says playing.
            assertTrue(waitFor(5_000) { engine.frameTick.value > tick + 20 }, "frames komen binnen via frameTick")
            // The clip lasts 10 s, so a length within half a second of it is accepted.
            assertTrue(engine.length.value in 9_500..10_500, "lengte ${engine.length.value}")
            // Tracks show up after playback starts, so the counts are polled: two audio tracks and
            // one subtitle track, as the clip was built.
            assertTrue(waitFor(5_000) { engine.audioTracks.value.size == 2 && engine.subtitleTracks.value.size == 1 },
                "sporen ${engine.audioTracks.value} ${engine.subtitleTracks.value}")
            assertEquals(320, runBlocking { engine.stats() }?.width)

            engine.setPaused(true)
            assertTrue(waitFor(5_000) { engine.paused.value && !engine.playing.value }, "pauze")
            // The 300 ms wait lets the time settle after pausing. Over the next second it may move
            // less than 100 ms.
            Thread.sleep(300)
            val held = engine.time.value
            Thread.sleep(1_000)
            assertTrue(engine.time.value - held < 100, "tijd staat stil in pauze")

            engine.setPaused(false)
            assertTrue(waitFor(5_000) { engine.playing.value }, "verder")
            engine.seekTo(7_000)
            // After a seek to 7 s the time must lie past 7 s and before the end, so the jump
            // really happened.
            assertTrue(waitFor(4_000) { engine.time.value in 7_001..9_999 }, "gespoeld, tijd ${engine.time.value}")
            assertTrue(waitFor(8_000) { engine.ended.value }, "einde")
        } finally {
            engine.release()
        }
    }

    @Test
    fun `a missing file ends in the error state`() {
        val engine = VlcEngine()
        try {
            engine.play(TestMedia.dir.resolve("bestaat-niet.mkv").path)
            assertTrue(waitFor(10_000) { engine.error.value }, "fout")
            // A missing file counts as exactly one error, not one per retry.
            assertEquals(1, engine.errorCount.value)
            assertTrue(!engine.playing.value)
        } finally {
            engine.release()
        }
    }
}
