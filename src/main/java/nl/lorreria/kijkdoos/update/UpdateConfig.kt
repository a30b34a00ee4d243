/*
 * Where one build channel looks for updates: the signed manifest, its .sig next to it, the Ed25519
 * key that signs both, and the prefix (the manifest's folder) that every download must lie under.
 * voorBuild takes the manifest address and the key (base64 DER) from the system properties
 * kijkdoos.update.manifest and kijkdoos.update.sleutel, else from update.manifest and
 * update.sleutel in /kijkdoos-versie.properties. DEV does not search (null); a missing or invalid
 * setting throws.
 */
package nl.lorreria.kijkdoos.update

import java.security.PublicKey
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class UpdateConfig(val manifestUrl: String, val publicKey: PublicKey, val isTest: Boolean) {

    val signatureUrl = "$manifestUrl.sig"

    val downloadPrefix = manifestUrl.substringBeforeLast('/') + "/"

    /** Compared after OkHttp has normalised the address, so `../` cannot step out of the prefix. */
    fun isToegestaneDownload(url: String): Boolean =
        url.toHttpUrlOrNull()?.toString()?.startsWith(downloadPrefix) == true

    /** The last path segment as a plain file name, or null for a download that is not allowed. */
    fun bestandsnaam(url: String): String? =
        url.takeIf { isToegestaneDownload(it) }?.toHttpUrl()?.pathSegments?.last()
            ?.takeIf { Regex("[A-Za-z0-9][A-Za-z0-9._-]*").matches(it) }

    companion object {
        fun voorBuild(kanaal: Kanaal, instelling: (String) -> String? = ::standaardInstelling): UpdateConfig? {
            if (kanaal == Kanaal.DEV) return null
            val manifest = instelling("manifest") ?: throw UpdateFout("geen update.manifest ingesteld")
            val sleutel = instelling("sleutel") ?: throw UpdateFout("geen update.sleutel ingesteld")
            return UpdateConfig(manifest.toHttpUrl().toString(), Ondertekening.publicKey(sleutel), kanaal == Kanaal.TEST)
        }

        private fun standaardInstelling(naam: String): String? =
            (System.getProperty("kijkdoos.update.$naam") ?: BuildInfo.props.getProperty("update.$naam"))
                ?.trim()?.ifEmpty { null }
    }
}
