/*
 * Encrypts strings for storage and back: Windows uses DPAPI, marked by a dpapi: prefix, and other
 * systems use AES-GCM with a random 32-byte key kept in a file. decrypt chooses the path by that
 * prefix and returns null on any failure.
 */
package nl.lorreria.kijkdoos.data

import com.sun.jna.platform.win32.Crypt32Util
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object SecureStore {
    private val keyFile get() = File(AppDirs.data, "secret.key")

    private fun key(): SecretKeySpec {
        val f = keyFile
        // Any other length means a new key replaces the file, after which older AES values decrypt
        // to null.
        val bytes = if (f.exists() && f.length() == 32L) {
            f.readBytes()
        } else {
            val fresh = ByteArray(32).also { SecureRandom().nextBytes(it) }
            f.parentFile?.mkdirs()
            // Best effort: create the key file readable by the owner only where POSIX permissions exist.
            try {
                // Deleted first because createFile fails on an existing file; any failure still
                // falls through to writeBytes below.
                f.delete()
                Files.createFile(
                    f.toPath(),
                    PosixFilePermissions.asFileAttribute(
                        PosixFilePermissions.fromString("rw-------")
                    ),
                )
            } catch (e: Exception) {
            }
            f.writeBytes(fresh)
            fresh
        }
        return SecretKeySpec(bytes, "AES")
    }

    fun encrypt(plain: String): String {
        if (AppDirs.isWindows) {
            val enc = Crypt32Util.cryptProtectData(plain.toByteArray())
            return "dpapi:" + b64(enc)
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher picks a random one, which is saved beside the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val ct = cipher.doFinal(plain.toByteArray())
        return b64(cipher.iv) + ":" + b64(ct)
    }

    fun decrypt(stored: String): String? = runCatching {
        if (stored.startsWith("dpapi:")) {
            String(Crypt32Util.cryptUnprotectData(unb64(stored.removePrefix("dpapi:"))))
        } else {
            // Without a colon the destructuring throws, which runCatching turns into null.
            val (iv, ct) = stored.split(':', limit = 2)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, unb64(iv)))
            String(cipher.doFinal(unb64(ct)))
        }
    }.getOrNull()

    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)
    private fun unb64(s: String) = Base64.getDecoder().decode(s)
}
