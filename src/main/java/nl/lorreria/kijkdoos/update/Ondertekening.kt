/*
 * Checks the Ed25519 signature on the manifest. publicKey builds the key from base64 DER text, and
 * decodeSignature turns the contents of the .sig file into exactly 64 raw bytes or null. verify
 * checks those bytes against the data and reports every failure as false.
 */
package nl.lorreria.kijkdoos.update

import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Controle van de Ed25519-handtekening op het manifest.
 */
object Ondertekening {

    /** Een openbare Ed25519-sleutel uit de DER-bytes (base64). Werpt bij een ongeldige sleutel. */
    fun publicKey(base64Der: String): PublicKey {
        // Whitespace such as line breaks is removed first because Base64.getDecoder rejects it.
        val der = Base64.getDecoder().decode(base64Der.filterNot { it.isWhitespace() })
        return KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(der))
    }

    /**
     * Haal de handtekening-bytes uit de inhoud van een `.sig`-bestand: base64-tekst.
     * Geeft `null` bij iets anders dan 64 bytes na het ontleden, zodat een verknoeid
     * bestand de controle laat mislukken.
     */
    fun decodeSignature(text: ByteArray): ByteArray? {
        val tekst = String(text, Charsets.US_ASCII).filterNot { it.isWhitespace() }
        // The length cap prevents decoding of arbitrarily long input.
        if (tekst.isEmpty() || tekst.length > 200) return null   // base64 van 64 bytes is 88 tekens
        val bytes = runCatching { Base64.getDecoder().decode(tekst) }.getOrNull() ?: return null
        return bytes.takeIf { it.size == 64 }   // een Ed25519-handtekening is altijd 64 bytes
    }

    /** `true` als [signature] een geldige handtekening van [key] is over [data]. Werpt nooit. */
    fun verify(data: ByteArray, signature: ByteArray, key: PublicKey): Boolean =
        runCatching {
            // Any exception here, such as a key of another algorithm, ends as false through
            // getOrDefault.
            Signature.getInstance("Ed25519").run {
                initVerify(key)
                update(data)
                verify(signature)
            }
        }.getOrDefault(false)
}
