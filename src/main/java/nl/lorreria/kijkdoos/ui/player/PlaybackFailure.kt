/*
 * Turns a failed playback or cast into a plain Dutch message for the user. describePlaybackFailure
 * writes a header, the tv's own answer, one technical line and an optional note, then lists at
 * most five distinct hints. The hints come first from the account state, then from dlnaHints for
 * DLNA, from format checks for other casting, or from general advice for local playback. Text that
 * comes from outside this code, meaning the tv's message and the note, passes through
 * redactCredentials so the session's username and password never appear in it.
 */
package nl.lorreria.kijkdoos.ui.player

import nl.lorreria.kijkdoos.data.AccountInfo
import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.player.dlna.CastProblem
import nl.lorreria.kijkdoos.player.dlna.DlnaDevice
import nl.lorreria.kijkdoos.player.dlna.DlnaException
import nl.lorreria.kijkdoos.player.dlna.DlnaMedia

/**
 * Mask the credentials of the current session in a text, so a shown message never contains
 * them.
 */
internal fun redactCredentials(text: String): String {
    // With no session there is nothing to mask, so the text comes back unchanged.
    val session = Repo.session ?: return text
    var out = text
    // Blank values are skipped because replacing an empty string would put "***" between every
    // character. The password goes first: with username "jan" and password "jan123", masking the
    // username first would leave "***123" showing.
    if (session.password.isNotBlank()) out = out.replace(session.password, "***")
    if (session.username.isNotBlank()) out = out.replace(session.username, "***")
    return out
}

/**
 * Build a plain-Dutch explanation of a playback failure from the account snapshot, the code
 * and the stream URL, with the number of active and allowed connections. Pure: every input is
 * explicit.
 */
internal fun describePlaybackFailure(
    casting: Boolean,
    castName: String?,
    url: String,
    videoCodec: String?,
    audioCodec: String?,
    account: AccountInfo?,
    note: String? = null,
    dlna: DlnaDevice? = null,
    tvProblem: CastProblem? = null,
): String {
    // Which URL the tv actually fetches, so the advice below talks about what is sent.
    val shownUrl = if (dlna != null) DlnaMedia.preferredUrl(url) else url
    val ext = shownUrl.substringBefore('?').substringAfterLast('.', "").lowercase()

    // The header says "Casten" or "Afspelen". A cast target name is added only while casting.
    val lines = StringBuilder(if (casting) "Casten mislukt" else "Afspelen mislukt")
    if (casting && castName != null) lines.append(" naar ").append(castName)

    // First line: the tv's own answer.
    if (dlna != null && tvProblem != null) {
        // The tv's message is shown only for DLNA, and only when the tv gave a problem.
        lines.append("\n").append(redactCredentials(tvProblem.message))
    }
    // Technical detail: where the fault came from, then that code, then the connections and
    // the subscription, joined on one line.
    val technical = buildList {
        if (dlna != null) {
            // Blank parts are dropped from the manufacturer and model. If both are blank, the text
            // falls back to "de tv".
            val tv = listOf(dlna.manufacturer, dlna.modelName).filter { it.isNotBlank() }.joinToString(" ")
            add("DLNA naar ${tv.ifBlank { "de tv" }}")
            // A code line is added only when a code exists. Kind Http is labelled HTTP, and every
            // other kind is labelled UPnP.
            if (tvProblem?.code != null) {
                add(if (tvProblem.kind == DlnaException.Kind.Http) {
                    "HTTP ${tvProblem.code}"
                } else {
                    "UPnP-fout ${tvProblem.code}"
                })
            }
        } else {
            // Every path without DLNA reports VLC with no code, even when casting.
            add("VLC meldde een fout (zonder foutcode)")
        }
        if (account != null) {
            // A connection count that is null is shown as "?".
            add("verbindingen ${account.activeConnections ?: "?"} van ${account.maxConnections ?: "?"}")
            add("abonnement ${account.status}")
        }
    }
    lines.append("\nTechnisch: ").append(technical.joinToString(" · "))
    if (note != null) lines.append("\nMelding: ").append(redactCredentials(note))

    // The LinkedHashSet keeps hints in the order they were added, which is their priority, and
    // adds a repeated text only once.
    val hints = LinkedHashSet<String>()
    // At most one account hint is added, and the first matching case wins. The status is compared
    // without regard to case.
    when {
        account == null -> hints += "De aanbieder geeft geen antwoord. Controleer je internetverbinding; mogelijk ligt de server er even uit."
        !account.status.equals("Active", true) -> hints += "Het abonnement staat niet op actief (status: ${account.status}). Neem contact op met de aanbieder."
        // When maxConnections is null, the allowed count is shown as 1.
        account.allConnectionsBusy -> hints += "Je abonnement staat ${account.maxConnections ?: 1} gelijktijdige verbinding(en) toe en die zijn nu in gebruik (${account.activeConnections}/${account.maxConnections}). " +
            "Sluit de stream op een ander apparaat, wacht een minuut en probeer het opnieuw: de server telt een zojuist gestopte stream nog even mee."
    }
    if (dlna != null) {
        dlnaHints(dlna, tvProblem, ext, shownUrl, videoCodec, audioCodec).forEach { hints += it }
    } else if (casting) {
        if (ext == "mkv") hints += "Dit is een mkv-bestand. Een Chromecast ondersteunt dat formaat niet altijd (mp4 wel)."
        if (audioCodec in setOf("dts", "dtsh", "truehd", "mlp")) hints += "Het geluid is DTS of Dolby TrueHD. Dat kan een Chromecast niet afspelen."
        if (videoCodec in setOf("hevc", "hev1", "hvc1", "h265")) hints += "Het beeld is H.265/HEVC. Oudere Chromecasts spelen dat niet af; Chromecast Ultra en Google TV wel."
        hints += "Staan computer en tv op hetzelfde wifi-netwerk? Gast-wifi en een VPN blokkeren casten."
        hints += "Probeer dezelfde titel eerst op de computer, via Stop casten."
    } else {
        hints += "De link kan verlopen zijn, of de zender of titel bestaat niet meer. Probeer het opnieuw of kies iets anders."
        hints += "Blijft het mislukken, kijk dan in het ⓘ-venster naar het formaat van de stream."
    }
    lines.append("\n\nMogelijke oorzaken:")
    // Only the first five hints are kept, so the account hint added earlier is never cut.
    hints.take(5).forEach { lines.append("\n• ").append(it) }
    return lines.toString()
}

/**
 * The tips for a DLNA failure, most likely first, pinned by the tv's own answer when there is
 * one.
 */
private fun dlnaHints(
    device: DlnaDevice,
    problem: CastProblem?,
    ext: String,
    url: String,
    videoCodec: String?,
    audioCodec: String?,
): List<String> {
    // The brand must equal "Samsung" exactly, including case.
    val samsung = device.brand == "Samsung"
    // The tv refused control when it answered HTTP 401 or 403, or a Fault with code 606. With no
    // problem, this is false.
    val refused = problem?.let {
        (it.kind == DlnaException.Kind.Http && (it.code == 401 || it.code == 403)) ||
            (it.kind == DlnaException.Kind.Fault && it.code == 606)
    } ?: false
    // Unreachable and Timeout are both treated as network trouble.
    val unreachable = problem?.kind == DlnaException.Kind.Unreachable ||
        problem?.kind == DlnaException.Kind.Timeout
    // A Fault with one of these four codes counts as a format problem.
    val format = problem?.let {
        it.kind == DlnaException.Kind.Fault && it.code in setOf(704, 714, 716, 703)
    } ?: false
    val samsungAllow = "Een Samsung-tv vraagt de eerste keer of een nieuw apparaat hem mag " +
        "bedienen: kies Toestaan op de tv. Koos je eerder Weigeren, zet deze computer dan weer " +
        "op toegestaan bij Apparaatverbindingsbeheer (Instellingen > Algemeen > Beheer externe " +
        "apparaten)."

    return buildList {
        // The tv refused control: point at its settings.
        if (refused) {
            add(if (samsung) {
                samsungAllow
            } else {
                "De tv staat bediening vanaf deze computer niet toe. Kijk in de instellingen " +
                    "van de tv bij gedeelde of verbonden apparaten."
            })
        }
        // Unreachable is a network fact, not a wrong file.
        if (unreachable) {
            add("Staat de tv aan (niet in stand-by) en op hetzelfde netwerk als deze computer? " +
                "Gast-wifi en een VPN blokkeren casten.")
            // If os.name is null it becomes empty, and the Mac hint is then skipped.
            val os = System.getProperty("os.name").orEmpty().lowercase()
            if ("mac" in os) {
                add("Op een Mac moet Kijkdoosje het lokale netwerk mogen gebruiken: " +
                    "Systeeminstellingen > Privacy en beveiliging > Lokaal netwerk.")
            }
            if (samsung) add(samsungAllow)
        }
        // Many tvs only play http over DLNA.
        if (url.startsWith("https://", ignoreCase = true)) {
            add("De link gebruikt https; veel tv's spelen via DLNA alleen http. " +
                "Zet bij Account \"Altijd http gebruiken\" aan.")
        }
        // The media tips only apply to a format fault or when the tv gave no answer.
        if (format || problem == null || problem.kind == null) {
            when (ext) {
                "mkv" -> add("Dit is een mkv-bestand. Niet elke tv speelt mkv via DLNA (mp4 en ts meestal wel).")
                "m3u8" -> add("Dit is een HLS-stream (m3u8). Niet elke tv speelt die via DLNA af.")
            }
            if (audioCodec in setOf("dts", "dtsh", "truehd", "mlp")) {
                add("Het geluid is DTS of Dolby TrueHD; veel tv's spelen dat niet via DLNA.")
            }
            if (videoCodec in setOf("hevc", "hev1", "hvc1", "h265")) {
                add("Het beeld is H.265/HEVC. Oudere tv's spelen dat niet af.")
            }
            add("De tv haalt de stream zelf op bij de aanbieder. Lukt dat niet, dan kan de tv " +
                "het formaat of de link niet aan.")
        }
        // With no answer from the tv at all, a Samsung permission prompt stays a possible cause.
        if (samsung && problem == null) add(samsungAllow)
        // This hint is always added last, so the five-hint cap in describePlaybackFailure is the
        // first to drop it.
        add("Probeer dezelfde titel eerst op de computer, via Stop casten.")
    }
}
