/*
 * Runs one update check and posts its result into Updater's shared state, always writing inside
 * Updater.ui: a newer manifest, an up-to-date notice with the current version, or an error
 * message.
 */
package nl.lorreria.kijkdoos.update

import java.util.concurrent.CancellationException

/**
 * Zoekt naar een nieuwere versie dan [huidig] en zet de uitkomst in de gedeelde toestand van [Updater]:
 * een nieuwe versie, "actueel" of een foutmelding.
 */
suspend fun zoekNu(c: UpdateConfig, huidig: Versie) {
    try {
        when (val u = UpdateZoeker(c).zoek(huidig)) {
            is Uitkomst.Nieuw -> Updater.ui {
                // Alleen vanuit Geen of Beschikbaar wordt de stand Beschikbaar; andere standen blijven staan.
                if (Updater.stand is Updater.Stand.Geen || Updater.stand is Updater.Stand.Beschikbaar) {
                    Updater.stand = Updater.Stand.Beschikbaar(u)
                }
                // The notice is unhidden on every Nieuw result, even when the stand check above
                // left the stand as it was.
                Updater.verborgen = false
                Updater.zoekStatus = Updater.ZoekStatus.Nieuw(u.manifest.versie.toString())
            }
            is Uitkomst.Actueel -> {
                Updater.ui { Updater.zoekStatus = Updater.ZoekStatus.Actueel(huidig.toString()) }
            }
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so the calling coroutine still ends, and every other exception
        // becomes a Fout message.
        if (e is CancellationException) throw e
        // Een mislukte zoekactie komt als melding in de zoekstatus.
        Updater.ui { Updater.zoekStatus = Updater.ZoekStatus.Fout(UpdateHttp.melding(e)) }
    }
}
