/*
 * Rejects every HTTP response other than 200 with an UpdateFout whose message tells a missing
 * file, a redirect and other errors apart.
 */
package nl.lorreria.kijkdoos.update

import okhttp3.Response

/**
 * Mogen we dít antwoord vertrouwen?
 *
 * Alleen een echte **200** telt. Anders volgt een [UpdateFout] met uitleg;
 * een omleiding wordt geweigerd ([UpdateHttp] volgt ze niet).
 */
fun controleerAntwoord(r: Response) {
    if (r.code == 200) return
    throw UpdateFout(
        when {
            r.code == 404 -> "Op update-server.example staat (nog) geen versie-informatie."
            // isRedirect covers the 3xx codes that OkHttp treats as redirects.
            r.isRedirect -> "update-server.example stuurt door naar een andere plek; dat wordt niet gevolgd."
            else -> "update-server.example gaf een fout (HTTP ${r.code}). Probeer het later opnieuw."
        },
    )
}
