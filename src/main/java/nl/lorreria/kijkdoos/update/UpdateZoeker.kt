/*
 * Fetches the manifest and its signature with the quick client, each under its own byte limit, and
 * hands both to ManifestLezer for checking and for the version decision. haal enforces the limit
 * twice: first against the announced length, then by reading at most one byte past it.
 */
package nl.lorreria.kijkdoos.update

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Haalt het ondertekende manifest op en zegt wat de nieuwste passende versie is.
 * De handtekening wordt gecontroleerd door [ManifestLezer].
 */
class UpdateZoeker(
    private val config: UpdateConfig,
    private val http: OkHttpClient = UpdateHttp.check,
) {
    /** Haalt de ondertekende gegevens op en vertrouwt ze zodra de keten klopt. */
    fun haalManifest(): Manifest {
        val json = haal(config.manifestUrl, ManifestLezer.MAX_MANIFEST_BYTES)
        // Both downloads finish before verification, and any failure throws before ManifestLezer
        // is called.
        val sig = haal(config.signatureUrl, ManifestLezer.MAX_SIG_BYTES)
        return ManifestLezer.controleerEnLees(json, sig, config)
    }

    /**
     * Haalt op en beslist. Gooit bij elke fout.
     */
    fun zoek(huidig: Versie, soort: String? = ManifestLezer.soortVoorDitSysteem()): Uitkomst =
        ManifestLezer.beslis(haalManifest(), huidig, soort)

    private fun haal(url: String, max: Int): ByteArray {
        http.newCall(Request.Builder().url(url).get().build()).execute().use { r ->
            controleerAntwoord(r)
            val body = r.body ?: throw UpdateFout("Lege versie-informatie van update-server.example.")
            // An unknown length (-1) passes here and is caught by the read limit below.
            if (body.contentLength() > max) throw UpdateFout("De versie-informatie is te groot en wordt niet vertrouwd.")
            // lees hoogstens max+1 bytes, zodat ook een te groot antwoord zonder
            // aangekondigde lengte wordt herkend
            val invoer = body.byteStream()
            val buf = ByteArray(max + 1)
            var n = 0
            while (n < buf.size) {
                val k = invoer.read(buf, n, buf.size - n)
                if (k < 0) break
                n += k
            }
            // For example, with max 1024 and 2000 bytes sent without a length, the loop stops at
            // 1025 bytes and this throws.
            if (n > max) throw UpdateFout("De versie-informatie is te groot en wordt niet vertrouwd.")
            return buf.copyOf(n)
        }
    }
}
