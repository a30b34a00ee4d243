/*
 * Downloads one update file into a part file next to its target, checking where it comes from, the
 * HTTP status, its size and its SHA-256 along the way. It only renames the part file to the final
 * name when every check passes. download resolves the name and checks disk space, then streams the
 * body in 64 KiB blocks while hashing and writing, and finally verifies the totals. Every failure,
 * including a cancel, ends in the catch, which deletes both files before rethrowing.
 */
package nl.lorreria.kijkdoos.update

import java.io.File
import java.security.MessageDigest
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloadt een update-bestand en controleert het:
 *
 * - alleen een echte 200 (een omleiding wordt niet gevolgd);
 * - alleen onder [UpdateConfig.downloadPrefix];
 * - de aangekondigde grootte moet kloppen met [Bestand.grootte];
 * - de download wordt afgekapt op [Bestand.grootte];
 * - daarna de SHA-256 vergelijken;
 * - alles schrijven naar een `.deel`-bestand en pas hernoemen na een geslaagde
 *   controle: bij mislukking worden het deel-bestand en het doel weggegooid.
 */
class UpdateDownloader(
    private val config: UpdateConfig,
    private val http: OkHttpClient = UpdateHttp.download,
) {

    companion object {
        const val GROOTTE_FOUT = "De download heeft niet de verwachte grootte. Hij is weggegooid; probeer het opnieuw."
    }

    /**
     * @param map de map waar het bestand mag worden neergezet
     * @param voortgang wordt aangeroepen met aantal verwerkte en totale bytes
     * @param gestopt wordt vóór elk blok gecontroleerd; geeft `true` als de gebruiker
     *   afbreekt — dan stopt de download en wordt het deel-bestand weggegooid
     * @return het gedownloade bestand op de harde schijf
     */
    fun download(
        bestand: Bestand,
        map: File,
        voortgang: (Long, Long) -> Unit = { _, _ -> },
        gestopt: () -> Boolean = { false },
    ): File {
        // A null name from config.bestandsnaam rejects the URL before any disk or network work is
        // done.
        val naam = config.bestandsnaam(bestand.url)
            ?: throw UpdateFout("De download komt niet van ${config.downloadPrefix} en wordt geweigerd.")
        map.mkdirs()
        // 64 MB marge bovenop de bestandsgrootte
        val nodig = bestand.grootte + 64L * 1_048_576L
        val vrij = map.usableSpace
        // A reported free space of 0 skips this check. For example, a 100 MB file needs 164 MB, so
        // with 100 MB free this throws and reports 164 MB.
        if (vrij in 1 until nodig) {
            throw UpdateFout("Niet genoeg vrije schijfruimte voor de update (nodig: ongeveer ${nodig / 1_048_576} MB).")
        }
        val doel = File(map, naam)
        val deel = File(map, "$naam.deel")
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            var gedaan = 0L
            val req = Request.Builder().url(bestand.url).get().build()
            // The default client does not follow redirects, so a 3xx response reaches this check
            // and is refused here.
            http.newCall(req).execute().use { r ->
                if (r.code != 200) {
                    throw UpdateFout(
                        if (r.isRedirect) "De download wordt doorgestuurd naar een andere plek; dat wordt niet gevolgd."
                        else "De download lukt niet (HTTP ${r.code}). Probeer het later opnieuw.",
                    )
                }
                val body = r.body ?: throw UpdateFout("De download is leeg.")
                // een aangekondigde grootte moet overeenkomen met de verwachte
                val aangekondigd = body.contentLength()
                // A value of -1 means no length was announced, and the body is then judged only by
                // the bytes counted.
                if (aangekondigd != -1L && aangekondigd != bestand.grootte) {
                    throw UpdateFout(GROOTTE_FOUT)
                }
                voortgang(0L, bestand.grootte)
                body.byteStream().use { invoer ->
                    deel.outputStream().buffered(256 * 1024).use { uit ->
                        val buf = ByteArray(64 * 1024)
                        var laatst = 0L
                        while (true) {
                            // Checked before every read; the InterruptedException reaches the
                            // catch below, which removes the partial download.
                            if (gestopt()) throw InterruptedException("afgebroken")
                            val n = invoer.read(buf)
                            if (n < 0) break
                            gedaan += n
                            // This check runs before writing, so the part file never holds more
                            // than grootte bytes.
                            if (gedaan > bestand.grootte) {
                                throw UpdateFout(GROOTTE_FOUT)
                            }
                            digest.update(buf, 0, n)
                            uit.write(buf, 0, n)
                            // Progress is reported only after at least 512 KiB more has arrived
                            // since the last report.
                            if (gedaan - laatst >= 512 * 1024) {
                                laatst = gedaan
                                voortgang(gedaan, bestand.grootte)
                            }
                        }
                    }
                }
            }
            voortgang(gedaan, bestand.grootte)
            // Catches a stream that ended early; too many bytes were already rejected inside the
            // loop.
            if (gedaan != bestand.grootte) {
                throw UpdateFout(GROOTTE_FOUT)
            }
            // Each byte becomes two lowercase hex digits, and the comparison below is exact, so
            // bestand.sha256 must also be lowercase hex.
            val hash = digest.digest().joinToString("") { "%02x".format(it) }
            if (hash != bestand.sha256) {
                throw UpdateFout("De download is beschadigd of niet echt (het controlegetal klopt niet). Hij is weggegooid; probeer het opnieuw.")
            }
            // Any existing file with the target name is removed first so the rename can take its
            // place.
            doel.delete()
            if (!deel.renameTo(doel)) throw UpdateFout("De download kon niet worden bewaard.")
            return doel
        } catch (e: Throwable) {
            deel.delete()
            doel.delete()
            throw e
        }
    }
}
