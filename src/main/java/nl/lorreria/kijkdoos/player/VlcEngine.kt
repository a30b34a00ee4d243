/*
 * Wraps one embedded VLC player and an optional DLNA playback session behind state flows that a
 * Compose UI reads, so local playback, casting through a VLC renderer and casting to a DLNA TV
 * share one set of status values. Every player call runs on VlcRuntime's executor through ctl. VLC
 * events arrive through the listener and DLNA status arrives through a per-cast DlnaSink; both
 * write into the same flows, and the listener ignores most events while a DLNA cast is set.
 * Decoded frames are copied by the render callback into a pixel buffer guarded by frameLock and
 * painted by draw, and frameTick is bumped so the UI redraws. The player is built asynchronously
 * in init, and release sets the released flag before handing teardown to the executor, so queued
 * work can check it.
 */
package nl.lorreria.kijkdoos.player

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableLongStateOf
import java.nio.ByteBuffer
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import nl.lorreria.kijkdoos.player.dlna.CastProblem
import nl.lorreria.kijkdoos.player.dlna.DlnaException
import nl.lorreria.kijkdoos.player.dlna.DlnaMedia
import nl.lorreria.kijkdoos.player.dlna.DlnaPlayback
import nl.lorreria.kijkdoos.player.dlna.DlnaRenderer
import nl.lorreria.kijkdoos.player.dlna.DlnaRuntime
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import uk.co.caprica.vlcj.media.TrackType
import uk.co.caprica.vlcj.player.base.MediaPlayer
import uk.co.caprica.vlcj.player.base.MediaPlayerEventAdapter
import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormat
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.BufferFormatCallbackAdapter
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.RenderCallback
import uk.co.caprica.vlcj.player.embedded.videosurface.callback.format.RV32BufferFormat

/**
 * Eén VLC-speler voor lokaal afspelen en casten (Chromecast via VLC of DLNA). Stelt
 * state-flows beschikbaar waaruit de Compose-UI direct kan renderen.
 */
class VlcEngine {

    /**
     * All player work is queued on this executor; player is only read and written inside tasks on
     * it, which is why ctl, stats, init and doRelease all run there.
     */
    private val executor = VlcRuntime.executor
    /**
     * Null until the init task has built the player and again after doRelease; while it is null
     * ctl drops its blocks and stats returns null.
     */
    private var player: EmbeddedMediaPlayer? = null

    /**
     * Volatile because release sets it on the caller's thread while executor tasks, the render
     * callback and DlnaSink read it.
     */
    @Volatile private var released = false
    /**
     * Buffer fill as a percentage: 0 while opening or loading, 100 once playing or stopped, and
     * VLC's buffering event writes its cache value straight in.
     */
    private val _buffering = MutableStateFlow(100f)
    val buffering = _buffering.asStateFlow()
    private val _playing = MutableStateFlow(false)
    val playing = _playing.asStateFlow()
    private val _paused = MutableStateFlow(false)
    val paused = _paused.asStateFlow()
    /** Einde van de stream: gevuld zodra VLC "finished" meldt, false bij een nieuwe stream. */
    private val _ended = MutableStateFlow(false)
    val ended = _ended.asStateFlow()
    /**
     * Stays true after a failure until resetState clears it on the next play or cast.
     */
    private val _error = MutableStateFlow(false)
    val error = _error.asStateFlow()
    /** Oplopende teller, verhoogd bij elke (nieuwe) fout, zodat zelfs twee fouten achter elkaar tellen. */
    private val _errorCount = MutableStateFlow(0)
    val errorCount = _errorCount.asStateFlow()
    /**
     * Incremented on every end from VLC's finished or the sink's ended, so two ends in a row are
     * both seen even though ended is already true.
     */
    private val _endCount = MutableStateFlow(0)
    val endCount = _endCount.asStateFlow()

    /** Afspeelpositie en lengte in milliseconden. */
    private val _time = MutableStateFlow(0L)
    val time = _time.asStateFlow()
    private val _length = MutableStateFlow(0L)
    val length = _length.asStateFlow()
    /** Kan er gezocht worden (VOD/catchup) of is het een livestream? */
    private val _seekable = MutableStateFlow(false)
    val seekable = _seekable.asStateFlow()
    /** Toont de stream beeld (false = audio-only/radio). */
    private val _hasVideo = MutableStateFlow(false)
    val hasVideo = _hasVideo.asStateFlow()

    /** Audio- en ondertitelsporen (uit VLC, geselecteerde erin gemarkeerd). */
    private val _audioTracks = MutableStateFlow<List<TrackOption>>(emptyList())
    val audioTracks = _audioTracks.asStateFlow()
    private val _subtitleTracks = MutableStateFlow<List<TrackOption>>(emptyList())
    val subtitleTracks = _subtitleTracks.asStateFlow()

    /**
     * Toont of VLC in deze omgeving onbeschikbaar is (geen speler-factory). Dan kan de
     * engine niet afspelen.
     */
    private val _unavailable = MutableStateFlow(false)
    val unavailable = _unavailable.asStateFlow()

    /** Lopende DLNA-cast, of null bij lokaal afspelen of een VLC-cast. */
    @Volatile private var dlna: DlnaPlayback? = null

    /** Cast-beschikbaarheid, gedeeld over alle engines. */
    val castAvailable: StateFlow<Boolean> get() = VlcRuntime.castAvailable
    val chromecastAvailable: StateFlow<Boolean> get() = VlcRuntime.chromecastAvailable

    /** Ontdekte cast-doelen (Chromecast via VLC en DLNA-tv's samen). */
    val castTargets: StateFlow<List<CastTarget>> get() = VlcRuntime.castTargets

    /** Huidige cast-keuze, null voor lokaal. Gedeeld over alle engines. */
    val castTarget: StateFlow<CastTarget?> get() = VlcRuntime.castTarget

    /** Loopt het zoeken naar DLNA-tv's nog? */
    val castSearching: StateFlow<Boolean> get() = DlnaRuntime.discovery.searching

    /** Kon de DLNA-zoekopdracht niet verstuurd worden? */
    val castBlocked: StateFlow<Boolean> get() = DlnaRuntime.discovery.sendBlocked

    /** Zet het zoeken naar cast-doelen (DLNA en VLC) aan. */
    fun startCastDiscovery() {
        // DLNA discovery is switched on directly, while VLC discovery is queued on the player
        // executor.
        DlnaRuntime.discovery.enable()
        executor.execute { VlcRuntime.startDiscovery() }
    }

    /** Volume- en mute-toestand van de tv áls die de DLNA-cast aanstuurt (null = geen tv-regeling nu). */
    private val _tvVolume = MutableStateFlow<Int?>(null)
    val tvVolume = _tvVolume.asStateFlow()
    private val _tvMuted = MutableStateFlow<Boolean?>(null)
    val tvMuted = _tvMuted.asStateFlow()

    /** True zodra de cast op de tv zelf stopt. */
    private val _tvStopped = MutableStateFlow(false)
    val tvStopped = _tvStopped.asStateFlow()

    /** Eenmalige meldingen voor de UI, bijvoorbeeld dat de weergave op de tv gestopt is. */
    private val _notices = MutableSharedFlow<String>(replay = 0, extraBufferCapacity = 8)
    val notices = _notices.asSharedFlow()

    /** Reden van de laatst mislukte DLNA-cast (gezet in [DlnaSink.failed]). */
    @Volatile var castProblem: CastProblem? = null
        private set

    /**
     * Schrijft de status van een DLNA-cast terug naar de flows van deze engine.
     * [current] negeert meldingen van een vervangen of beëindigde cast.
     */
    private inner class DlnaSink : DlnaPlayback.Sink {
        /**
         * Set right after the DlnaPlayback is built with this sink; until then current is false,
         * so callbacks raised during construction are dropped.
         */
        var owner: DlnaPlayback? = null

        /** Is dit nog de cast die deze engine laat zien? */
        private val current get() = owner != null && dlna === owner && !released

        override fun loading() {
            // Each callback first checks current, so reports from a closed or replaced cast never
            // touch the flows.
            if (!current) return
            _buffering.value = 0f
            _playing.value = false
            _paused.value = false
        }

        /**
         * A state report means the TV is active again, so ended and tvStopped are cleared and
         * buffering is marked complete.
         */
        override fun state(playing: Boolean, paused: Boolean) {
            if (!current) return
            _playing.value = playing
            _paused.value = paused
            _ended.value = false
            _tvStopped.value = false
            _buffering.value = 100f
        }

        override fun position(timeMs: Long, lengthMs: Long) {
            if (!current) return
            // Negative values are clamped to 0, so the UI never shows a negative time or length.
            _time.value = timeMs.coerceAtLeast(0)
            _length.value = lengthMs.coerceAtLeast(0)
            // Alleen met een bekende lengte kan er gespoeld worden.
            _seekable.value = lengthMs > 0
        }

        override fun ended() {
            if (!current) return
            _playing.value = false
            _paused.value = false
            _ended.value = true
            _endCount.value += 1
        }

        /**
         * Unlike ended, a stop on the TV leaves paused true and ended false, and raises tvStopped
         * plus a one-off notice.
         */
        override fun stoppedOnTv() {
            if (!current) return
            _playing.value = false
            _paused.value = true
            _buffering.value = 100f
            _ended.value = false
            _tvStopped.value = true
            // tryEmit never suspends here; with no collector the notice is dropped, and with a
            // slow one up to 8 wait in the buffer.
            _notices.tryEmit("Gestopt op de tv")
        }

        override fun failed(message: String, cause: DlnaException?) {
            if (!current) return
            // Bewaar de reden, zodat de UI die kan tonen.
            castProblem = CastProblem(message, cause?.kind, cause?.code)
            _playing.value = false
            _paused.value = false
            _error.value = true
            _errorCount.value += 1
        }

        /**
         * Both parts are optional: a null level or null mute keeps the last known value, so a
         * partial report doesn't wipe the other field.
         */
        override fun volume(level: Int?, muted: Boolean?) {
            if (!current) return
            if (level != null) _tvVolume.value = level
            if (muted != null) _tvMuted.value = muted
        }

        override fun notice(message: String) { if (current) _notices.tryEmit(message) }
    }

    /** Regels met details over de huidige cast (verbinding, apparaat, formaat, tv-status, volume). */
    fun castRows(): List<Pair<String, String>> {
        // Rows depend on the shared cast target: none when local, one for a VLC renderer, and for
        // DLNA the connection plus whichever device, format, TV state and volume are known.
        return buildList {
            when (val target = castTarget.value) {
                null -> Unit
                is CastTarget.Vlc -> add("Verbinding" to "Chromecast, via VLC")
                is CastTarget.Dlna -> {
                    add("Verbinding" to "DLNA (UPnP): de tv haalt de stream zelf op")
                    // Blank manufacturer or model names are dropped before joining, so a device
                    // with neither gets no Apparaat row.
                    val model = listOf(target.device.manufacturer, target.device.modelName)
                        .filter { it.isNotBlank() }
                        .joinToString(" ")
                    if (model.isNotBlank()) add("Apparaat" to model)
                    dlna?.mime?.let { add("Formaat" to it) }
                    // A blank transport state is skipped; known states get a Dutch label from
                    // tvStateLabel and unknown ones are shown lowercased.
                    dlna?.lastState?.takeIf { it.isNotBlank() }?.let { add("Tv-status" to tvStateLabel(it)) }
                    // Example: tvVolume 35 with tvMuted true gives the row Volume tv with value
                    // 35% (gedempt); without a known volume there is no row.
                    _tvVolume.value?.let { add("Volume tv" to "$it%" + if (_tvMuted.value == true) " (gedempt)" else "") }
                }
            }
        }
    }

    /** Geeft door of het cast-menu open is. */
    fun castMenuOpen(open: Boolean) = DlnaRuntime.discovery.setMenuOpen(open)

    /** Leesbare tekst voor de laatst geziene transportstatus van de tv. */
    private fun tvStateLabel(state: String): String = when (state) {
        "TRANSITIONING" -> "bezig met laden"
        "NO_MEDIA_PRESENT" -> "niets geladen"
        "STOPPED" -> "gestopt"
        "PAUSED_PLAYBACK", "PAUSED_RECORDING" -> "pauze"
        "PLAYING" -> "speelt"
        else -> state.lowercase()
    }

    /** Sluit een lopende DLNA-cast af; zonder DLNA-cast is dit een no-op. */
    private fun endDlna(stopTv: Boolean) {
        // Clearing dlna before close makes the old sink's current false first, so callbacks raised
        // while closing are ignored and the listener stops skipping VLC events.
        val d = dlna ?: return
        dlna = null
        d.close(stopTv)
    }

    /**
     * Stelt het tv-volume in (0..100) áls er een DLNA-tv actief is. Zonder DLNA-cast
     * wordt false teruggegeven (dan geldt [setVolume]).
     */
    fun setTvVolume(percent: Int): Boolean {
        // The new value goes into tvVolume at once, before the TV confirms, and later reports from
        // the sink overwrite it; for example 150 is stored and sent as 100.
        val d = dlna ?: return false
        val v = percent.coerceIn(0, 100)
        _tvVolume.value = v
        d.setVolume(v)
        return true
    }

    /** Dempt of ont-dempt de tv als er een DLNA-cast actief is. */
    fun setTvMuted(mute: Boolean) {
        // Same immediate update as setTvVolume, but with no result; without a DLNA cast nothing
        // happens.
        val d = dlna ?: return
        _tvMuted.value = mute
        d.setMuted(mute)
    }

    /** Laatst ingestelde volume (0..100) en mute. */
    @Volatile private var volume: Int = 100
    @Volatile private var muted: Boolean = false

    /**
     * Positie waar naartoe gezocht moet worden zodra de nieuwe stream tijd meldt
     * (zie timeChanged). 0 = niets te springen.
     */
    @Volatile private var pendingSeek: Long = 0L

    // Laatste frame (RV32, BGRA-volgorde), gedeeld tussen de VLC-callback en draw() onder [frameLock].
    private val frameLock = Any()
    /**
     * Sized to frameW*frameH*4 in getBufferFormat and replaced with a new array on every format
     * change.
     */
    private var pixels = ByteArray(0)
    private var frameW = 0
    private var frameH = 0
    /**
     * False after a format change, a reset or a switch to DLNA, so draw skips a buffer that holds
     * no current frame.
     */
    private var hasFrame = false
    /** Sample aspect ratio van de video (1.0 = vierkante pixels). */
    @Volatile private var sar = 1f
    /**
     * Compose state bumped after each new frame, SAR change and reset; reading it where the frame
     * is drawn makes the UI redraw.
     */
    private val _frameTick = mutableLongStateOf(0L)
    val frameTick: State<Long> get() = _frameTick

    /**
     * Tekent de laatste frame. `mode` `0` = letterbox (hele frame zichtbaar), `1` = vullend
     * (kan aan de randen snijden), `2` = uitrekken zonder het aspect te behouden. Elke modus
     * past [sar] toe. false als er nog geen frame is.
     */
    fun draw(canvas: Canvas, width: Float, height: Float, mode: Int): Boolean {
        val image: Image
        val w: Int
        val h: Int
        // The image is made while frameLock is held, so its width, height and pixel data belong to
        // the same format.
        synchronized(frameLock) {
            if (!hasFrame || released) return false
            w = frameW
            h = frameH
            val info = ImageInfo(w, h, ColorType.BGRA_8888, ColorAlphaType.OPAQUE)
            // Row stride is 4 bytes per pixel, matching the packed RV32 buffer.
            image = Image.makeRaster(info, pixels, w * 4)
        }
        try {
            // Weergavebreedte = opgeslagen breedte × SAR.
            val dispW = w * sar
            val sx = width / dispW
            val sy = height / h
            val dst: Rect = if (mode == 2) {
                Rect.makeXYWH(0f, 0f, width, height)
            } else {
                // Fill mode takes the larger scale, and the clip below cuts the overflow.
                val s = if (mode == 1) max(sx, sy) else min(sx, sy)
                val dw = dispW * s
                val dh = h * s
                Rect.makeXYWH((width - dw) / 2f, (height - dh) / 2f, dw, dh)
            }
            canvas.save()
            // Clipping to the box keeps fill mode's overflow from painting outside the component.
            canvas.clipRect(Rect.makeXYWH(0f, 0f, width, height))
            canvas.drawImageRect(
                image,
                Rect.makeWH(w.toFloat(), h.toFloat()),
                dst,
                SamplingMode.LINEAR,
                null,
                true
            )
            canvas.restore()
            return true
        } finally {
            // Closing in finally releases the image even when drawing throws.
            image.close()
        }
    }

    /** Kiest RV32 op hoogstens 1920 breed, met even afmetingen van minstens 2. */
    private val bufferFormat = object : BufferFormatCallbackAdapter() {
        override fun getBufferFormat(sourceWidth: Int, sourceHeight: Int): BufferFormat {
            // Frames wider than 1920 are scaled down proportionally, narrower ones keep scale 1.
            // Example: 3840x2160 gives 1920x1080, and 1281x721 becomes 1280x720.
            val scale = min(1920.0 / sourceWidth, 1.0)
            // Clearing the low bit rounds down to an even size, and the floor of 2 covers sources
            // of 0 or 1 pixel.
            val w = ((sourceWidth * scale).toInt() and 1.inv()).coerceAtLeast(2)
            val h = ((sourceHeight * scale).toInt() and 1.inv()).coerceAtLeast(2)
            synchronized(frameLock) {
                frameW = w
                frameH = h
                // Buffer and size change together under the lock, so draw never pairs old pixels
                // with new dimensions.
                pixels = ByteArray(w * h * 4)
                hasFrame = false
            }
            return RV32BufferFormat(w, h)
        }
    }

    /** Kopieert elk VLC-frame naar [pixels]; niet na release of tijdens een DLNA-cast. */
    private val renderCallback = object : RenderCallback {
        override fun display(mediaPlayer: MediaPlayer, nativeBuffers: Array<ByteBuffer>?, bufferFormat: BufferFormat) {
            // Only the first buffer is read, since RV32 is a single packed plane; with no buffers
            // the frame is skipped.
            val buffer = nativeBuffers?.firstOrNull() ?: return
            synchronized(frameLock) {
                // During a DLNA cast local frames are discarded, so the picture cleared by cast
                // stays empty.
                if (released || dlna != null) return@display
                buffer.rewind()
                // Copies at most the smaller of both sizes, so a mismatched native buffer can't
                // overrun pixels.
                buffer.get(pixels, 0, minOf(pixels.size, buffer.remaining()))
                hasFrame = true
            }
            // Bumped after the lock is released so the UI draws the new frame.
            _frameTick.longValue += 1
        }
    }

    /**
     * Translates VLC events into the flows; any call back into the player from here goes through
     * ctl or the executor.
     */
    private val listener = object : MediaPlayerEventAdapter() {
        /** Tijdens een DLNA-cast worden de meeste events van de lokale VLC-speler genegeerd. */
        private val dlnaActive get() = dlna != null
        override fun opening(mediaPlayer: MediaPlayer) { if (dlnaActive) return; _buffering.value = 0f }
        override fun buffering(mediaPlayer: MediaPlayer, newCache: Float) { if (dlnaActive) return; _buffering.value = newCache }
        override fun playing(mediaPlayer: MediaPlayer) {
            if (dlnaActive) return
            _playing.value = true; _paused.value = false; _ended.value = false; _buffering.value = 100f
            // Houd de pc wakker zolang er lokaal gespeeld wordt, niet bij een cast.
            executor.execute { if (!released) VlcRuntime.keepAwake(this@VlcEngine, castTarget.value == null) }
            // Volume and mute are applied again for each new stream, with failures swallowed by
            // runCatching, and the track lists are read once playing starts.
            ctl {
                runCatching { it.audio().setVolume(volume); it.audio().setMute(muted) }
                refreshTracks(it)
            }
        }
        override fun paused(mediaPlayer: MediaPlayer) {
            if (dlnaActive) return
            _paused.value = true; _playing.value = false
            executor.execute { VlcRuntime.keepAwake(this@VlcEngine, false) }
        }
        override fun stopped(mediaPlayer: MediaPlayer) {
            if (dlnaActive) return
            _playing.value = false; _paused.value = false
            executor.execute { VlcRuntime.keepAwake(this@VlcEngine, false) }
        }
        override fun finished(mediaPlayer: MediaPlayer) {
            if (dlnaActive) return
            _playing.value = false; _ended.value = true
            _endCount.value += 1
            executor.execute { VlcRuntime.keepAwake(this@VlcEngine, false) }
        }
        override fun error(mediaPlayer: MediaPlayer) {
            if (dlnaActive) return
            _playing.value = false; _error.value = true; _errorCount.value += 1
            executor.execute { VlcRuntime.keepAwake(this@VlcEngine, false) }
        }
        override fun timeChanged(mediaPlayer: MediaPlayer, newTime: Long) {
            if (dlnaActive) return
            _time.value = newTime
            // Example: with a pending start of 600000 ms, a first time of 598000 is within 3 s and
            // nothing happens, while 5000 leads to seekTo(600000). It is cleared first, so it
            // fires only once.
            val ps = pendingSeek
            if (ps > 0) {
                pendingSeek = 0L
                // Startpositie al bereikt (binnen 3s)? Dan niets doen.
                if (newTime >= ps - 3000) return
                seekTo(ps)
            }
        }
        override fun lengthChanged(mediaPlayer: MediaPlayer, newLength: Long) {
            if (dlnaActive) return; _length.value = newLength.coerceAtLeast(0)
        }
        override fun seekableChanged(mediaPlayer: MediaPlayer, newSeekable: Int) {
            if (dlnaActive) return; _seekable.value = newSeekable != 0
        }
        override fun videoOutput(mediaPlayer: MediaPlayer, newCount: Int) {
            // Not gated by dlnaActive: hasVideo follows VLC's output count whatever the cast
            // state.
            _hasVideo.value = newCount > 0
            if (newCount > 0) refreshSar()
        }
        // Track changes are read back later on the executor; refreshLater does nothing once
        // released.
        override fun elementaryStreamAdded(mediaPlayer: MediaPlayer, type: TrackType, streamId: Int) { refreshLater() }
        override fun elementaryStreamDeleted(mediaPlayer: MediaPlayer, type: TrackType, streamId: Int) { refreshLater() }
        override fun elementaryStreamSelected(mediaPlayer: MediaPlayer, type: TrackType, streamId: Int) {
            refreshLater()
            // A newly chosen video track may have another pixel aspect, so the SAR is read again.
            if (type == TrackType.VIDEO) refreshSar()
        }
        override fun mediaPlayerReady(mediaPlayer: MediaPlayer) { refreshLater() }
    }

    /** Voert [block] uit op de spelerdraad; fouten worden gelogd en verder genegeerd. */
    private fun ctl(block: (EmbeddedMediaPlayer) -> Unit) {
        // Blocks queued before the player exists, or after release, are dropped; a Throwable is
        // caught and printed so it never reaches the executor.
        executor.execute {
            val p = player ?: return@execute
            if (released) return@execute
            try { block(p) } catch (t: Throwable) {
                System.err.println("VLC-fout (genegeerd): ${t.javaClass.simpleName}: ${t.message}")
            }
        }
    }

    /** Leest de sample aspect ratio van het eerste videospoor. */
    private fun refreshSar() = ctl {
        val v = it.media().info()?.videoTracks()?.firstOrNull()
        val n = v?.sampleAspectRatio() ?: 0
        val d = v?.sampleAspectRatioBase() ?: 0
        // Altijd zetten (ook terug naar 1), zodat een oude SAR niet blijft hangen.
        sar = if (n > 0 && d > 0) n.toFloat() / d.toFloat() else 1f
        // Bumped so the frame is redrawn with the new aspect.
        _frameTick.longValue += 1
    }

    private fun refreshLater() { if (!released) ctl { refreshTracks(it) } }

    private fun refreshTracks(p: EmbeddedMediaPlayer) {
        // Negative ids are left out, and an option is marked selected when its id equals the
        // current track; ids -1, 1, 2 with selection 2 give two options, the second selected.
        val audioSel = p.audio().track()
        _audioTracks.value = (p.audio().trackDescriptions() ?: emptyList())
            .filter { it.id() >= 0 }.map { TrackOption(it.id(), it.description() ?: "", it.id() == audioSel) }
        val subSel = p.subpictures().track()
        _subtitleTracks.value = (p.subpictures().trackDescriptions() ?: emptyList())
            .filter { it.id() >= 0 }.map { TrackOption(it.id(), it.description() ?: "", it.id() == subSel) }
    }

    /**
     * Speel [url] lokaal af; optioneel vanaf [startMs] (voor catchup-fragmenten).
     * Komt de stream niet bij [startMs] uit, dan springt timeChanged alsnog (pendingSeek).
     */
    fun play(url: String, startMs: Long = 0L) {
        endDlna(true)   // evt. lopende tv-cast afmelden
        // A local stream has no TV volume, so both are cleared for the UI.
        _tvVolume.value = null; _tvMuted.value = null
        castProblem = null
        // Per-stream state is cleared before the new stream is queued, so no old time, tracks or
        // frame show up in between.
        resetState()
        // Set before the player call is queued, so the new stream's first timeChanged sees it; the
        // start-time option is passed too, and the seek only runs if that option lands more than 3
        // s early.
        pendingSeek = startMs
        ctl {
            val options = ArrayList<String>().apply {
                add(":http-user-agent=${VlcRuntime.USER_AGENT}")
                add(":network-caching=1500")
                add(":http-reconnect")
                // Seconds with three decimals in Locale.ROOT, so the separator is always a dot;
                // 90500 ms becomes 90.500.
                if (startMs > 0) add(":start-time=${"%.3f".format(Locale.ROOT, startMs / 1000.0)}")
            }
            it.media().play(url, *options.toTypedArray())
        }
    }

    private fun resetState() {
        // errorCount, endCount and castProblem are left alone here, so the counters keep growing
        // across streams.
        _buffering.value = 0f; _playing.value = false; _paused.value = false
        _ended.value = false; _tvStopped.value = false
        _error.value = false
        _seekable.value = false; _hasVideo.value = false
        _length.value = 0; _time.value = 0; sar = 1f
        _audioTracks.value = emptyList(); _subtitleTracks.value = emptyList()
        // De oude frame niet meer tekenen.
        synchronized(frameLock) { hasFrame = false }
        _frameTick.longValue += 1
    }

    fun stop() {
        // Cleared so a late time event can't jump inside a stream that was stopped.
        pendingSeek = 0L
        _playing.value = false; _paused.value = false; _tvStopped.value = false
        _buffering.value = 100f
        // Passing true also stops playback on the TV, not just the local session.
        endDlna(true)
        ctl { it.controls().stop() }
    }
    fun setPaused(paused: Boolean) {
        val d = dlna
        // A running DLNA cast takes the pause; VLC is only told when no cast is set.
        if (d != null) { d.setPaused(paused); return }
        ctl { it.controls().setPause(paused) }
    }
    /** Spring naar [ms] (VOD/catchup). */
    fun seekTo(ms: Long) {
        val target = ms.coerceAtLeast(0L)
        val d = dlna
        if (d != null) {
            // Seeking on the TV is refused with a notice when no known length has made the cast
            // seekable.
            if (!_seekable.value) { _notices.tryEmit("Spoelen kan bij deze uitzending niet op de tv."); return }
            _time.value = target   // optimistisch; de tv-positie volgt
            d.seek(target)
            return
        }
        // Optimistisch; de VLC-tijd volgt na het zoeken.
        _time.value = target
        ctl { it.controls().setTime(target) }
    }
    /** Spring relatief [deltaMs] vooruit (+) of achteruit (-) t.o.v. de huidige positie. */
    fun skip(deltaMs: Long) {
        val len = _length.value
        // Capped 500 ms before the end when the length is known; negatives are left to seekTo's
        // clamp. Example: time 10000, length 12000, delta +30000 gives 11500, delta -20000 gives
        // 0.
        val target = (_time.value + deltaMs).let { if (len > 0) it.coerceAtMost(len - 500) else it }
        seekTo(target)
    }

    /** 0..100. */
    fun setVolume(percent: Int) { volume = percent.coerceIn(0, 100); ctl { it.audio().setVolume(volume) } }
    fun setMuted(mute: Boolean) { muted = mute; ctl { it.audio().setMute(mute) } }
    /**
     * Track lists are reread right after the change so the selected flags follow.
     */
    fun setAudioTrack(id: Int) { ctl { it.audio().setTrack(id); refreshTracks(it) } }
    fun setSubtitleTrack(id: Int) { ctl { it.subpictures().setTrack(id); refreshTracks(it) } }

    /**
     * Technische gegevens van de lokale weergave, opgehaald op de spelerdraad. null bij een
     * DLNA-cast, zonder speler, of als VLC de gegevens niet kon leveren.
     */
    suspend fun stats(): EngineStats? = suspendCancellableCoroutine { cont ->
        if (dlna != null) { cont.resume(null); return@suspendCancellableCoroutine }
        // Player calls run on the executor, and isActive keeps a coroutine cancelled meanwhile
        // from being resumed.
        executor.execute {
            val p = player
            if (p == null || released) { if (cont.isActive) cont.resume(null); return@execute }
            val s = try {
                val mediaInfo = p.media().info()
                val vTrack = mediaInfo?.videoTracks()?.firstOrNull()
                val aTrack = mediaInfo?.audioTracks()?.firstOrNull()
                val mstats = mediaInfo?.statistics()
                val dim = p.video().videoDimension()
                // Size comes from the first video track when positive, else from the player's
                // video dimension, else 0.
                val videoWidth = vTrack?.width()?.takeIf { it > 0 } ?: dim?.width ?: 0
                val videoHeight = vTrack?.height()?.takeIf { it > 0 } ?: dim?.height ?: 0
                // Frame rate is a fraction, so 30000/1001 gives about 29.97; a zero base gives 0.
                val fps = if (vTrack != null && vTrack.frameRateBase() > 0)
                    vTrack.frameRate().toDouble() / vTrack.frameRateBase() else 0.0
                // Bitrate statistics are multiplied by 1,000,000 for the Bps fields, and every
                // missing value becomes 0.
                EngineStats(
                    width = videoWidth,
                    height = videoHeight,
                    frameRate = fps,
                    videoCodecName = vTrack?.codecName(),
                    videoCodecDescription = vTrack?.codecDescription(),
                    videoBitrate = vTrack?.bitRate() ?: 0,
                    audioCodecName = aTrack?.codecName(),
                    audioCodecDescription = aTrack?.codecDescription(),
                    audioChannels = aTrack?.channels() ?: 0,
                    audioRate = aTrack?.rate() ?: 0,
                    audioBitrate = aTrack?.bitRate() ?: 0,
                    inputBytesPerSec = (mstats?.inputBitrate()?.toDouble() ?: 0.0) * 1_000_000.0,
                    demuxBytesPerSec = (mstats?.demuxBitrate()?.toDouble() ?: 0.0) * 1_000_000.0,
                    decodedVideo = mstats?.decodedVideo() ?: 0,
                    displayed = mstats?.picturesDisplayed() ?: 0,
                    lost = mstats?.picturesLost() ?: 0,
                    audioLost = mstats?.audioBuffersLost() ?: 0,
                    corrupted = mstats?.demuxCorrupted() ?: 0,
                )
            } catch (e: Throwable) {
                // Any failure while reading info gives null to the caller instead of an exception.
                null
            }
            if (cont.isActive) cont.resume(s)
        }
    }

    /**
     * Koppelt deze engine aan [target] en start de weergave op de ontvanger, of keert terug
     * naar lokaal als target null is.
     *
     * `title` en `live` gelden alleen bij een DLNA-cast: de titel die de tv toont, en of het
     * een live bron is (dan zonder startpositie). Bij lokaal/VLC-cast genegeerd.
     */
    fun cast(target: CastTarget?, url: String, startMs: Long, title: String = "", live: Boolean = false) {
        // State is reset before the target changes, so both the DLNA and the VLC path start with
        // clean flows.
        resetState()
        castProblem = null
        // The previous shared target decides whether the TV volume is kept and whether a VLC
        // renderer must be detached.
        val previous = VlcRuntime.castTarget.value
        VlcRuntime.setCastTarget(target)
        when (target) {
            is CastTarget.Dlna -> {
                pendingSeek = 0L
                endDlna(true)   // evt. eerdere DLNA-sessie afsluiten
                // Zelfde tv opnieuw: het bekende tv-volume blijft staan.
                if (previous !is CastTarget.Dlna || previous.device.udn != target.device.udn) {
                    _tvVolume.value = null; _tvMuted.value = null
                }
                ctl { p ->
                    // Lokale speler stoppen en een eerdere VLC-renderer loskoppelen.
                    p.controls().stop()
                    if (previous is CastTarget.Vlc) { p.setRenderer(null) }
                    // The local picture is cleared so the UI stops showing the last frame while
                    // the TV plays.
                    synchronized(frameLock) { hasFrame = false }
                    _frameTick.longValue += 1
                }
                // Playback now runs on the TV, so this engine no longer asks to keep the machine
                // awake.
                executor.execute { VlcRuntime.keepAwake(this@VlcEngine, false) }
                // Elke cast krijgt een eigen sink, zodat meldingen van een oude cast genegeerd worden.
                val sink = DlnaSink()
                val d = DlnaPlayback(DlnaRenderer(target.device), sink, DlnaRuntime.executor)
                // owner is set before dlna and before start, so the sink accepts callbacks from
                // this session only.
                sink.owner = d
                dlna = d
                // A live source starts without a position; preferredUrl picks the URL handed to
                // the TV.
                d.start(DlnaMedia.preferredUrl(url), title, if (live) 0L else startMs, live)
            }
            else -> {
                // Covers both a VLC renderer and a return to local playback when target is null.
                endDlna(true)   // evt. eerdere DLNA-sessie afsluiten
                _tvVolume.value = null; _tvMuted.value = null
                pendingSeek = startMs
                ctl { p ->
                    p.controls().stop()
                    // De renderer moet vóór het afspelen gezet zijn; null = lokaal.
                    if (!p.setRenderer((target as? CastTarget.Vlc)?.item)) {
                        // If the renderer can't be set, the shared target falls back to local and
                        // an error is raised instead of playing.
                        VlcRuntime.setCastTarget(null)
                        _error.value = true; _errorCount.value += 1
                        return@ctl
                    }
                    val options = ArrayList<String>().apply {
                        add(":http-user-agent=${VlcRuntime.USER_AGENT}")
                        add(":network-caching=1500")
                        if (startMs > 0) add(":start-time=${"%.3f".format(Locale.ROOT, startMs / 1000.0)}")
                    }
                    p.media().play(url, *options.toTypedArray())
                }
            }
        }
    }

    /**
     * Ruimt deze engine op: een eventuele tv-cast wordt afgemeld, daarna wordt de
     * VLC-speler op de spelerdraad vrijgegeven.
     */
    fun release() {
        // Repeated calls return at once.
        if (released) return
        endDlna(true)   // tv-cast afmelden vóór de speler sluit
        DlnaRuntime.discovery.detach()
        // Set before doRelease is queued, so ctl blocks and frames arriving meanwhile are dropped.
        released = true
        _playing.value = false
        executor.execute { doRelease() }
    }
    private fun doRelease() {
        // Each teardown step is wrapped in runCatching, so a failing stop or listener removal
        // doesn't skip releasing the native player.
        VlcRuntime.keepAwake(this, false)
        val p = player
        // Cleared before teardown, so later ctl blocks on the executor find no player.
        player = null
        if (p != null) {
            runCatching { p.controls().stop() }
            runCatching { p.events().removeMediaPlayerEventListener(listener) }
            runCatching { p.release() }
        }
    }

    init {
        // Attached here and detached again in release, so each engine is counted once.
        DlnaRuntime.discovery.attach()
        // De speler wordt op de spelerdraad aangemaakt, niet op de UI-thread.
        executor.execute {
            if (released) return@execute
            // Without a VLC factory the engine is marked unavailable and player stays null, so
            // every ctl call becomes a no-op.
            val factory = VlcRuntime.factory.getOrNull()
            if (factory == null) {
                _unavailable.value = true
                return@execute
            }
            val p = factory.mediaPlayers().newEmbeddedMediaPlayer()
            // The callback surface sends frames into bufferFormat and renderCallback rather than
            // to a native window.
            p.videoSurface().set(factory.videoSurfaces().newVideoSurface(bufferFormat, renderCallback, true))
            p.events().addMediaPlayerEventListener(listener)
            player = p
            // Only the volume is applied here; mute is applied with the volume on each playing
            // event.
            runCatching { p.audio().setVolume(volume) }
            VlcRuntime.probeCast(factory)
            // release() kan intussen al aangeroepen zijn.
            if (released) doRelease()
        }
    }
}
