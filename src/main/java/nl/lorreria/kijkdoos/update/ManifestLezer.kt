/*
 * Turns the signed version manifest into a Manifest and decides whether an update applies.
 * controleerEnLees first limits the sizes of the manifest and the signature. It then decodes and
 * verifies the Ed25519 signature through Ondertekening, and only after that hands the bytes to
 * lees. lees checks every field and throws UpdateFout through leesOngeldig at the first bad one.
 * beslis compares the parsed manifest with the running version, and soortVoorDitSysteem picks the
 * download key that beslis uses to select a file.
 */
package nl.lorreria.kijkdoos.update

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Leest en controleert het versie-manifest en beslist of er een update is. De inhoud wordt
 * pas vertrouwd nadat de handtekening is gecontroleerd; alle velden worden als onbetrouwbare
 * invoer behandeld.
 *
 * Een ongeldig manifest geeft NOOIT een lege uitkomst maar een [UpdateFout] met reden.
 */
object ManifestLezer {

    const val APP = "Kijkdoosje"
    internal const val MAX_MANIFEST_BYTES = 64 * 1024
    internal const val MAX_SIG_BYTES = 1024
    internal const val MAX_GROOTTE = 2_147_483_648L   // 2 GB: alles erboven wordt geweigerd
    private const val MAX_NOTITIES = 8
    private const val MAX_NOTITIE_LENGTE = 240

    // soorten downloads in het manifest
    const val WINDOWS_MSI = "windows-msi"
    const val WINDOWS_EXE = "windows-exe"
    const val MAC_ARM64_DMG = "mac-arm64-dmg"

    /** Controleer eerst [sig] over [json] en geef pas daarna het manifest terug. */
    fun controleerEnLees(json: ByteArray, sig: ByteArray, config: UpdateConfig): Manifest {
        // Sizes are checked before any decoding or verifying, so oversized input never reaches the
        // signature check or the JSON parser.
        if (json.size > MAX_MANIFEST_BYTES) throw UpdateFout("De versie-informatie is te groot en wordt niet vertrouwd.")
        if (sig.size > MAX_SIG_BYTES) throw UpdateFout("De handtekening van de versie-informatie klopt niet.")
        val bytes = Ondertekening.decodeSignature(sig)
            ?: throw UpdateFout("De handtekening van de versie-informatie klopt niet.")
        if (!Ondertekening.verify(json, bytes, config.publicKey))
            throw UpdateFout("De versie-informatie is niet echt (de handtekening klopt niet). Er wordt niets geïnstalleerd.")
        return lees(json, config)
    }

    /** Leest het manifest zonder de handtekening te controleren. */
    internal fun lees(json: ByteArray, config: UpdateConfig): Manifest {
        // A parse exception and a top-level value other than an object both end in the same 'geen
        // JSON-object' error.
        val root = runCatching { Json.parseToJsonElement(json.toString(Charsets.UTF_8)) as? JsonObject }
            .getOrNull() ?: leesOngeldig("geen JSON-object")
        // Returns a value only for JSON string primitives, so a number or boolean under a text
        // field counts as missing.
        fun JsonObject.str(key: String): String? =
            (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

        if (root.str("app") != APP) leesOngeldig("andere app")
        val versie = Versie.parse(root.str("versie")) ?: leesOngeldig("versienummer")

        // Notes are optional: non-string and blank entries are dropped and at most eight are kept.
        // A note longer than 240 characters is cut to 239 plus an ellipsis, so a 300-character
        // note becomes 240.
        val notities = ((root["notities"] as? JsonArray) ?: JsonArray(emptyList()))
            .mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content?.trim() }
            .filter { it.isNotEmpty() }
            .take(MAX_NOTITIES)
            .map { if (it.length > MAX_NOTITIE_LENGTE) it.take(MAX_NOTITIE_LENGTE - 1) + "…" else it }

        // An absent key or JSON null means there is no minimum. A value that is present but not a
        // parsable version string is an error rather than ignored.
        val minimaal = root["minimaleVersie"]?.takeIf { it != JsonNull }?.let {
            Versie.parse((it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content)
                ?: leesOngeldig("minimaleVersie")
        }
        if (minimaal != null && minimaal > versie) leesOngeldig("minimaleVersie is hoger dan de versie zelf")

        val bestandenJson = root["bestanden"] as? JsonObject ?: leesOngeldig("geen bestanden")
        val bestanden = bestandenJson.mapValues { (soort, waarde) ->
            val b = waarde as? JsonObject ?: leesOngeldig("bestand $soort")
            val url = b.str("url") ?: leesOngeldig("url van $soort")
            if (!config.isToegestaneDownload(url)) leesOngeldig("download van $soort niet van ${config.downloadPrefix}")
            // The size must be a JSON number that fits a Long, so a quoted "123" or a fraction
            // such as 1.5 is rejected.
            val grootte = (b["grootte"] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull
                ?: leesOngeldig("grootte van $soort")
            // Accepts 1 up to and including MAX_GROOTTE, which is 2^31 bytes.
            if (grootte <= 0 || grootte > MAX_GROOTTE) leesOngeldig("grootte van $soort")
            // The hash is lowercased first, so uppercase hex is accepted as long as it is 64 hex
            // characters.
            val sha = b.str("sha256")?.lowercase() ?: leesOngeldig("sha256 van $soort")
            if (!Regex("^[0-9a-f]{64}$").matches(sha)) leesOngeldig("sha256 van $soort")
            Bestand(url, grootte, sha)
        }

        // The date is optional free text, kept to at most 20 characters.
        return Manifest(versie, root.str("datum")?.take(20), notities, minimaal, bestanden)
    }

    /** Beslist of [manifest] nieuwer is dan [huidig] en of de update verplicht is. */
    fun beslis(manifest: Manifest, huidig: Versie, soort: String?): Uitkomst {
        // An equal version also counts as up to date.
        if (manifest.versie <= huidig) return Uitkomst.Actueel(manifest.versie)
        // For example, running 1.2 against manifest 1.5 with minimum 1.3 makes the update
        // mandatory, while running 1.4 makes it optional.
        val verplicht = manifest.minimaleVersie != null && huidig < manifest.minimaleVersie
        // The file is null when soort is null or has no entry in bestanden, so the new version can
        // still be reported without a download.
        return Uitkomst.Nieuw(manifest, soort?.let { manifest.bestanden[it] }, verplicht)
    }

    /** Welke download hoort bij dit systeem. */
    fun soortVoorDitSysteem(
        os: String = System.getProperty("os.name") ?: "",
        arch: String = System.getProperty("os.arch") ?: ""
    ): String? {
        val o = os.lowercase()
        return when {
            o.startsWith("windows") -> WINDOWS_MSI
            // Both JVM spellings of ARM are accepted, and any Windows system gets the MSI whatever
            // its architecture.
            o.startsWith("mac") && (arch == "aarch64" || arch == "arm64") -> MAC_ARM64_DMG
            else -> null   // Intel-Mac of onbekend systeem
        }
    }

    private fun leesOngeldig(waarom: String): Nothing =
        throw UpdateFout("De versie-informatie is ongeldig ($waarom).")
}
