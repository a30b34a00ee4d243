/*
 * Runs one update attempt as a coroutine body. It makes a work directory, downloads the file while
 * writing throttled progress into Updater.stand, prepares the new version, and moves Updater to
 * Herstarten or Handmatig. Any failure deletes the work directory. Cancellation resets the state
 * to Beschikbaar, and other errors become Mislukt with a message. In a self-test, a manual or
 * failed outcome stops it with code 1.
 */
package nl.lorreria.kijkdoos.update

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal class BijwerkTaak(
    private val bestand: Bestand,
    private val c: UpdateConfig,
    private val u: Uitkomst.Nieuw
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val werk = Updater.maakWerkmap()
        // Time of the last progress report; starting at 0 makes the first callback always report.
        var laatst = 0L
        try {
            Updater.log("downloaden: ${bestand.url} (${bestand.grootte} bytes) naar $werk")
            val job = scope.coroutineContext[Job]
            // The second lambda tells the downloader to stop once the scope's Job is inactive;
            // without a Job it never asks to stop.
            val bestandOpSchijf = UpdateDownloader(c).download(bestand, werk, { gedaan, totaal ->
                // Voortgang hooguit eens per 150 ms doorgeven, en altijd aan het eind
                val nu = System.currentTimeMillis()
                if (nu - laatst > 150 || gedaan == totaal) {
                    laatst = nu
                    Updater.stand = Updater.Stand.Downloaden(u, gedaan, totaal)
                }
            }, { if (job != null) !job.isActive else false })
            Updater.log("download klopt (grootte en SHA-256)")
            Updater.zet(Updater.Stand.Bezig(u, "Nieuwe versie klaarzetten…"))
            val v = Updater.voorbereiden(bestandOpSchijf, u.manifest.versie, werk)
            when (v) {
                is Voorbereid.Klaar -> {
                    Updater.log("klaar om over te dragen")
                    // If the scope stopped during preparation, the prepared handover is cancelled
                    // before the state is set.
                    if (!scope.isActive) v.annuleren()
                    Updater.zet(Updater.Stand.Herstarten(u, v))
                }
                is Voorbereid.Handmatig -> {
                    Updater.log("zelf bijwerken kan hier niet: ${v.uitleg}")
                    Updater.zet(Updater.Stand.Handmatig(u, v.uitleg))
                    if (Updater.zelftest) Updater.stopZelftest(1, "handmatig: ${v.uitleg}")
                }
            }
        } catch (t: Throwable) {
            Helper.verwijder(werk)
            if (t is CancellationException || !scope.isActive) {
                Updater.log("bijwerken geannuleerd")
                // NonCancellable lets the state reset finish even while this coroutine is being
                // cancelled.
                withContext(NonCancellable) { Updater.zet(Updater.Stand.Beschikbaar(u)) }
                if (t is CancellationException) throw t
            } else {
                val m = UpdateHttp.melding(t)
                Updater.log("bijwerken mislukt: $m")
                Updater.zet(Updater.Stand.Mislukt(u, m))
                if (Updater.zelftest) Updater.stopZelftest(1, m)
            }
        }
    }
}
