/*
 * Holds the process-wide DLNA machinery: a single daemon thread for queued work, a SSDP searcher
 * created on first use, and the set of renderers that were sent something. sentTo adds a renderer
 * and, on the first call, registers a shutdown hook. released removes it, and stopAllNow stops
 * whatever is still in the set. Because the executor has one thread, tasks run strictly in
 * submission order, which is what flush depends on.
 */
package nl.lorreria.kijkdoos.player.dlna

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Gedeelde achtergrond-executor en SSDP-zoeker voor de DLNA-laag, plus bijhouden
 * welke renderers bij afsluiten nog gestopt moeten worden.
 */
object DlnaRuntime {
    /** Eén daemon-draad voor het DLNA-werk. */
    val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "kijkdoos-dlna").apply { isDaemon = true }
    }

    /** De gedeelde SSDP-zoeker, pas aangemaakt bij het eerste gebruik. */
    val discovery: SsdpDiscovery by lazy { SsdpDiscovery() }

    /** De renderers waarnaar iets gestuurd is en die nog niet gestopt of vrijgegeven zijn. */
    private val onTv = ConcurrentHashMap.newKeySet<DlnaRenderer>()

    /**
     * Ensures the shutdown hook is registered at most once, even when sentTo runs concurrently.
     */
    private val hookInstalled = AtomicBoolean(false)

    /**
     * Wacht maximaal [timeoutMs] tot al het eerder ingeplande werk op [executor] klaar is.
     * Fouten en time-outs worden genegeerd.
     */
    fun flush(timeoutMs: Long) {
        // An empty task on the single-threaded executor only finishes after everything queued
        // before it, so waiting on it waits for that earlier work.
        runCatching { executor.submit {}.get(timeoutMs, TimeUnit.MILLISECONDS) }
    }

    /**
     * Markeer dat er iets naar [renderer] gestuurd is. Bij de eerste aanroep wordt ook een
     * JVM-shutdown-hook geïnstalleerd die [stopAllNow] aanroept.
     */
    internal fun sentTo(renderer: DlnaRenderer) {
        onTv += renderer
        if (hookInstalled.compareAndSet(false, true)) {
            // addShutdownHook throws when the JVM is already shutting down, and that failure is
            // ignored here.
            runCatching {
                Runtime.getRuntime().addShutdownHook(
                    Thread({ stopAllNow(2000L) }, "kijkdoos-dlna-afsluiten"),
                )
            }
        }
    }

    /** Markeer dat [renderer] niet meer gestopt hoeft te worden. */
    internal fun released(renderer: DlnaRenderer) {
        onTv -= renderer
    }

    /** Of [renderer] nog als te stoppen gemarkeerd staat. */
    internal fun stopPending(renderer: DlnaRenderer): Boolean = renderer in onTv

    /**
     * Stuur [DlnaRenderer.stop] parallel naar alle gemarkeerde renderers en wacht daarop
     * binnen een totale deadline van [timeoutMs]. Fouten bij het stoppen worden genegeerd.
     */
    internal fun stopAllNow(timeoutMs: Long) {
        // A snapshot is taken because the stop threads remove entries from the set while it is
        // being used.
        val targets = onTv.toList()
        if (targets.isEmpty()) return
        // Each renderer gets its own daemon thread, so one slow device cannot delay the others or
        // keep the JVM alive.
        val threads = targets.map { renderer ->
            Thread({
                runCatching { renderer.stop() }
                // The renderer is removed even if stop failed, so it is not retried.
                onTv -= renderer
            }, "kijkdoos-dlna-stop").apply { isDaemon = true; start() }
        }
        // All joins share one deadline. With a timeout of 2000 where the first join takes 1500,
        // the remaining threads get 500 in total.
        val deadline = System.currentTimeMillis() + timeoutMs
        for (t in threads) {
            val left = deadline - System.currentTimeMillis()
            // Once the deadline has passed, the method stops waiting, and any unfinished stop
            // threads keep running as daemons.
            if (left <= 0) break
            runCatching { t.join(left) }
        }
    }
}
