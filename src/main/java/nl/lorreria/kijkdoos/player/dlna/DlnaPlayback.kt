/*
 * Casts one media URL to a DLNA renderer and follows it until it ends. start() resets the
 * per-playback fields, stops whatever the tv is playing, offers up to three MIME types, sends Play
 * and then schedules pollOnce, which turns the tv's transport state into Sink calls and decides
 * between ended, stoppedOnTv and failed. Every public call captures or increments `generation`,
 * and each queued task compares it before acting, so work belonging to an earlier start or queued
 * before close is dropped. Seek and volume requests go through volatile fields so only the newest
 * value reaches the tv, and seek and pause do nothing until start has made the playback active.
 */
package nl.lorreria.kijkdoos.player.dlna

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * One piece of media cast to one [DlnaRenderer]: sends the tv the URI, starts it, then
 * polls the tv's transport state and position and reports them to a [Sink].
 */
class DlnaPlayback(
    private val renderer: DlnaRenderer,
    private val sink: Sink,
    /** Runs every renderer call and the poll; defaults to the shared pool. */
    private val executor: ScheduledExecutorService = DlnaRuntime.executor,
    private val pollMs: Long = 1_000,
    /**
     * How long after `Play` succeeds the tv may go without ever reporting playback
     * before a stop counts as a failed start.
     */
    private val startGraceMs: Long = 15_000,
    private val maxPollFailures: Int = 5,
    private val stoppedPollsNeeded: Int = 2,
) {
    /**
     * All Sink calls are made from tasks on the executor, never on the caller's thread.
     */
    interface Sink {
        fun loading()

        fun state(playing: Boolean, paused: Boolean)

        fun position(timeMs: Long, lengthMs: Long)

        /** The end of the stream arrived. */
        fun ended()

        /** The tv stopped before the end of the stream, or a live stream stopped. */
        fun stoppedOnTv()

        /**
         * The cause is null when the tv itself reported an error state, or when a stream that
         * never played ran out of grace, rather than when a call threw.
         */
        fun failed(message: String, cause: DlnaException? = null)

        fun notice(message: String)

        /** The tv's volume, and whether it is muted. `null` means the tv does not say. */
        fun volume(level: Int?, muted: Boolean?)

        /** The MIME type the tv accepted for this stream. */
        fun format(mime: String) {}
    }

    /** The device this playback casts to. */
    val device: DlnaDevice get() = renderer.device

    /**
     * Both start and close increment it, and every task compares it against the value it captured.
     * It is volatile so that an increment made on the caller's thread is seen by executor tasks.
     */
    @Volatile private var generation = 0

    /** The scheduled poll of the tv, while a playback is active. */
    private var poll: ScheduledFuture<*>? = null

    /**
     * True from the moment Play succeeds until polling stops or a new start resets it; pollOnce,
     * setPaused and seek return at once while it is false.
     */
    private var active = false

    /** A URI has been sent to the tv, so closing has something to stop. */
    private var sent = false

    /**
     * The tv has reported playing or paused at least once. Until then a stop means the
     * stream did not start; afterwards it means playback stopped.
     */
    private var seenPlaying = false
    /**
     * Wall-clock time at which Play succeeded; startGraceMs is measured from this moment for a
     * stream that never reports playing.
     */
    private var startedAt = 0L

    /** Where to seek to once the tv first reports `PLAYING`; 0 when there is nothing to resume. */
    private var resumeAt = 0L
    /**
     * Counts consecutive non-fault errors during polling; any poll whose two reads both succeed
     * resets it to zero.
     */
    private var pollFailures = 0

    /** The last positive length the tv reported. */
    private var lastLength = 0L
    private var live = false
    /**
     * Seeded with startMs and then updated only in the playing and paused states, so when the tv
     * stops it still holds the last real position.
     */
    private var lastPos = 0L

    /** Consecutive stopped samples after playing; [stoppedPollsNeeded] of them end the playback. */
    private var stoppedPolls = 0

    /** When the last seek went out, by our clock; stops shortly after it are not counted. */
    private var seekSentAt = 0L

    /** What the tv reports it can play, asked once and kept. */
    private var sinkCache: List<String>? = null

    /**
     * The latest requested seek and volume. A newer request replaces one that has not
     * run yet, so only the last one reaches the tv.
     */
    @Volatile private var wantSeek: Long? = null

    /**
     * Coalesced the same way as wantSeek, and clamped before it is stored.
     */
    @Volatile private var wantVolume: Int? = null

    /**
     * Sends [url] to the tv and starts playing it from [startMs].
     */
    fun start(url: String, title: String, startMs: Long, live: Boolean) {
        // Incremented before queueing, so an older start still waiting in the executor finds a
        // newer generation and returns without doing anything.
        val g = ++generation
        executor.execute {
            if (g != generation) return@execute
            // Every per-playback field is reset before the tv is touched, so the flags and
            // counters of the previous stream cannot leak into this one.
            cancelPoll()
            active = false
            seenPlaying = false
            pollFailures = 0
            lastLength = 0
            lastPos = startMs.coerceAtLeast(0)
            stoppedPolls = 0
            seekSentAt = 0
            this.live = live
            resumeAt = startMs.coerceAtLeast(0)
            sink.loading()
            try {
                // Stop whatever the tv is still playing before sending the new URI;
                // a fault from the state query or from that stop is ignored.
                val before = try {
                    renderer.transportInfo()
                } catch (e: DlnaException) {
                    if (!e.isFault) throw e
                    null
                }
                // Only these states are stopped; STOPPED or NO_MEDIA_PRESENT skip the call. A
                // non-fault error from either call ends the start through sink.failed.
                if (before?.state in setOf("PLAYING", "PAUSED_PLAYBACK", "PAUSED_RECORDING", "TRANSITIONING")) {
                    try {
                        renderer.stop()
                    } catch (e: DlnaException) {
                        if (!e.isFault) throw e
                    }
                }

                // The stop can take a while, so a start or close that arrived in the meantime ends
                // this attempt here.
                if (g != generation) return@execute
                // What the tv accepts is asked once and cached; a failed read counts as nothing known.
                val sinkList = sinkCache
                    ?: runCatching { renderer.sinkProtocols() }.getOrDefault(emptyList())
                        .also { sinkCache = it }

                // Try up to three MIME types; faults 714 and 704 mean the tv refuses that format.
                var chosen: String? = null
                var last: DlnaException? = null
                // With candidates A, B and C, where A and B get fault 714 and C is accepted, C is
                // chosen. If all three refuse, the last fault is thrown. With no candidates at
                // all, a BadResponse is thrown.
                for (m in DlnaMedia.mimeCandidates(url, sinkList).take(3)) {
                    try {
                        renderer.setAvTransportUri(
                            uri = url,
                            metadata = DlnaXml.didlLite(title, url, DlnaMedia.protocolInfo(m, live)),
                        )
                        chosen = m
                        break
                    } catch (e: DlnaException) {
                        if (!e.isFault || e.code != 714 && e.code != 704) throw e
                        last = e
                    }
                }
                val mime = chosen ?: throw (last ?: DlnaException(
                    DlnaException.Kind.BadResponse, "SetAVTransportURI",
                ))
                // Set only once the tv has accepted a URI, so close sends Stop only when there is
                // something to stop.
                sent = true

                DlnaRuntime.sentTo(renderer)
                // Stores the accepted type for the `mime` property and also reports it to the
                // sink.
                this.mime = mime
                sink.format(mime)
                if (g != generation) return@execute
                playWithRetry(g)

                if (g != generation) return@execute
                active = true
                startedAt = System.currentTimeMillis()

                readVolume()

                // The first poll runs after 300 ms. Because the delay is fixed, the next poll is
                // timed from the end of the previous one, so runs of this poll never overlap on a
                // slow tv.
                poll = executor.scheduleWithFixedDelay(
                    { pollOnce(g) }, 300, pollMs, TimeUnit.MILLISECONDS,
                )
            } catch (e: DlnaException) {
                // Only the current playback reports its error; errors from a superseded start are
                // dropped silently.
                if (g == generation) sink.failed(e.dutch, e)
            }
        }
    }

    /**
     * Sends `Play`, retrying up to six times, half a second apart, while the tv answers
     * with fault 701 and this playback is still current.
     */
    private fun playWithRetry(g: Int) {
        // One first attempt plus six retries. Trace: tries goes 7→6…→1 over six 701 faults with a
        // 500 ms sleep after each; the seventh fault takes it to 0 and is thrown, after about 3 s
        // of waiting in total.
        var tries = 1 + 6
        while (true) {
            try {
                renderer.play()
                return
            } catch (e: DlnaException) {
                // Any other error, a non-fault, or a newer generation rethrows at once without
                // sleeping.
                if (!e.isFault || e.code != 701 || --tries <= 0 || g != generation) throw e
                Thread.sleep(500)
            }
        }
    }

    /**
     * Reports the tv's volume and mute state. Both are `null` without RenderingControl,
     * and either is `null` when reading it fails.
     */
    private fun readVolume() {
        if (!renderer.hasRenderingControl) { sink.volume(null, null); return }
        // Volume and mute are read separately, so a failing volume read still lets the mute state
        // through.
        sink.volume(runCatching { renderer.getVolume() }.getOrNull(), runCatching { renderer.getMute() }.getOrNull())
    }

    /**
     * Runs on every scheduled tick. Reads transport and position, reports them, and is the only
     * place that decides the playback has ended, stopped or failed, stopping its own schedule when
     * it does.
     */
    private fun pollOnce(g: Int) {
        if (g != generation || !active) return
        val info: TransportInfo
        val pos: PositionInfo
        try {
            info = renderer.transportInfo()
            pos = renderer.positionInfo()
            // Reset only when both reads succeeded.
            pollFailures = 0
        } catch (e: DlnaException) {
            // A fault is an answer, not a failure: the tv is reachable and declines.
            if (e.isFault) return
            // Only [maxPollFailures] failures in a row count as the tv being gone.
            if (++pollFailures >= maxPollFailures && g == generation) {
                // With the defaults of 5 failures and a 1 s poll, the tv must be unreachable for
                // roughly five seconds before the playback fails.
                stopPolling(); sink.failed("De tv reageert niet meer. ${e.dutch}", e)
            }
            return
        }
        // A newer playback may have started during the calls above.
        if (g != generation) return

        // Recorded for every state, including TRANSITIONING and states that the switch below
        // ignores.
        lastState = info.state
        val wall = System.currentTimeMillis()
        // A zero or missing duration keeps the previous length, so the end can still be recognised
        // if the tv drops the duration late.
        if (pos.durationMs > 0) lastLength = pos.durationMs
        // Any state other than stopped resets the stop count.
        if (info.state != "STOPPED" && info.state != "NO_MEDIA_PRESENT") stoppedPolls = 0
        when (info.state) {
            "TRANSITIONING" -> sink.loading()
            "PLAYING" -> {
                seenPlaying = true
                lastPos = pos.relTimeMs
                sink.state(playing = true, paused = false)
                sink.position(pos.relTimeMs, pos.durationMs)
                // Resume once the tv first plays, unless it is already within 3 s of the target.
                val at = resumeAt
                // resumeAt is cleared whether or not a seek is sent, so the resume is attempted
                // only once. Target 60 000: at a reported 58 500 no seek is sent (not below 57
                // 000); at a reported 0 the tv seeks to 60 s.
                if (at > 0) {
                    resumeAt = 0
                    if (pos.relTimeMs < at - 3_000) seekNow(at, quiet = false)
                }
            }
            "PAUSED_PLAYBACK", "PAUSED_RECORDING" -> {
                seenPlaying = true
                lastPos = pos.relTimeMs
                sink.state(playing = false, paused = true)
                sink.position(pos.relTimeMs, pos.durationMs)
            }
            "STOPPED", "NO_MEDIA_PRESENT" -> {
                if (seenPlaying) {
                    if (info.status.equals("ERROR_OCCURRED", ignoreCase = true)) {
                        stopPolling(); sink.failed("De tv meldde een fout tijdens het afspelen."); return
                    }
                    // Stops within SEEK_SETTLE_MS of a seek are not counted.
                    if (wall - seekSentAt < SEEK_SETTLE_MS) return
                    // Only [stoppedPollsNeeded] stops in a row end the playback.
                    stoppedPolls++
                    if (stoppedPolls < stoppedPollsNeeded) return
                    stopPolling()

                    // Stopped near the known end counts as finished; a live stream never does.
                    val finished = !live && lastLength > 0 && lastPos >= lastLength - END_MARGIN_MS
                    if (finished) sink.ended() else sink.stoppedOnTv()
                } else if (info.status.equals("ERROR_OCCURRED", ignoreCase = true)
                    || wall - startedAt > startGraceMs
                ) {
                    // Never played: an error, or the grace ran out.
                    stopPolling(); sink.failed("De tv kon de stream niet starten.")
                }
            }
        }
        // Catches an error status reported while the tv is playing or paused after playback was
        // seen.
        if (info.status.equals("ERROR_OCCURRED", ignoreCase = true) && seenPlaying) {
            stopPolling(); sink.failed("De tv meldde een fout tijdens het afspelen.")
        }
    }

    /**
     * Unlike cancelPoll, this also clears `active`, so seek and pause tasks that are already
     * queued become no-ops.
     */
    private fun stopPolling() {
        cancelPoll()
        active = false
    }

    private fun cancelPoll() {
        // Cancelling with false does not interrupt a poll that is already running.
        poll?.cancel(false)
        poll = null
    }

    fun setPaused(paused: Boolean) {
        // Captured without incrementing, so a pause queued before a newer start or a close is
        // dropped.
        val g = generation
        executor.execute {
            if (g != generation || !active) return@execute
            try {
                if (paused) renderer.pause() else renderer.play()
                // The new state is reported at once instead of waiting for the next poll.
                sink.state(playing = !paused, paused = paused)
            } catch (e: DlnaException) {
                sink.notice((if (paused) "Pauzeren lukte niet op de tv. " else "Verder spelen lukte niet op de tv. ") + e.dutch)
            }
        }
    }

    /** The transport state the tv last reported; empty until the first poll. */
    @Volatile
    var lastState: String = ""
        private set

    /** The MIME type the tv accepted for the current stream. */
    @Volatile
    var mime: String? = null
        private set

    /**
     * Seeks to [ms]; a seek that has not run yet is replaced by a newer one.
     */
    fun seek(ms: Long) {
        val g = generation
        // Stored before queueing. If three seeks are queued before any of them runs, the first
        // task sends the latest target and clears the field, and the other two find null and
        // return.
        wantSeek = ms.coerceAtLeast(0)
        executor.execute {
            if (g != generation || !active) return@execute
            val target = wantSeek ?: return@execute
            wantSeek = null
            seekNow(target, quiet = false)
        }
    }

    /**
     * Shared by seek and by the one-time resume in pollOnce.
     */
    private fun seekNow(ms: Long, quiet: Boolean) {
        val t = DlnaXml.formatTime(ms)
        // Stamped by our clock, before the call.
        seekSentAt = System.currentTimeMillis()
        stoppedPolls = 0
        try {
            // Fall back to ABS_TIME when the tv refuses REL_TIME as a seek mode (710).
            try {
                renderer.seek(t, "REL_TIME")
            } catch (e: DlnaException) {
                if (!e.isFault || e.code != 710) throw e
                renderer.seek(t, "ABS_TIME")
            }
            // Report the target right away.
            sink.position(ms, lastLength)
        } catch (e: DlnaException) {
            if (!quiet) sink.notice("Spoelen lukte niet op de tv. ${e.dutch}")
        }
    }

    /** Sets the tv's volume to [level], clamped to 0..100; only the latest pending value is sent. */
    fun setVolume(level: Int) {
        val g = generation
        wantVolume = level.coerceIn(0, 100)
        executor.execute {
            // Unlike seek and pause, this is not gated on `active`, only on the generation.
            if (g != generation) return@execute
            val v = wantVolume ?: return@execute
            wantVolume = null
            try {
                renderer.setVolume(v)
                // Mute is passed as null because only the level was changed.
                sink.volume(v, null)
            } catch (e: DlnaException) {
                sink.notice("Het volume van de tv aanpassen lukte niet. ${e.dutch}")
            }
        }
    }

    fun setMuted(mute: Boolean) {
        val g = generation
        executor.execute {
            if (g != generation) return@execute
            try {
                renderer.setMute(mute)
                sink.volume(null, mute)
            } catch (e: DlnaException) {
                sink.notice((if (mute) "Dempen" else "Geluid aanzetten") + " lukte niet op de tv. ${e.dutch}")
            }
        }
    }

    /** Ends the playback; with [stopTv] the tv is stopped too, if anything was sent to it. */
    fun close(stopTv: Boolean = true) {
        // Makes every queued start, seek, pause, volume and mute task return. An in-progress start
        // also stops at its next generation check.
        ++generation
        executor.execute {
            cancelPoll()
            active = false
            // Clearing `sent` means a second close does not send Stop again; errors from that Stop
            // are ignored.
            if (stopTv && sent) {
                sent = false
                try {
                    renderer.stop()
                } catch (e: DlnaException) {
                }
            }
            // Runs whether or not the tv was stopped.
            DlnaRuntime.released(renderer)
        }
    }

    companion object {
        const val END_MARGIN_MS = 15_000L
        /**
         * The window, in milliseconds after a seek goes out, during which pollOnce does not count
         * stopped states.
         */
        const val SEEK_SETTLE_MS = 4_000L
    }
}
