/*
 * Carries a classified DLNA failure together with the Dutch text shown to the user. The exception
 * message is built from action, kind and code, for example "Play: Http 404". The dutch property
 * picks a text by kind. For Kind.Fault it defers to faultText, which maps known UPnP codes and
 * otherwise shows the renderer's cleaned-up description.
 */
package nl.lorreria.kijkdoos.player.dlna

/**
 * Failure talking to a DLNA renderer. [kind] is the error class, [action] the
 * action that failed, [code] the UPnP fault or HTTP code when there is one.
 * [dutch] is the Dutch text for the user.
 */
class DlnaException(
    val kind: Kind,
    val action: String,
    val code: Int? = null,
    val description: String? = null,
) : Exception("$action: $kind${code?.let { " $it" } ?: ""}") {

    enum class Kind { Fault, Http, Timeout, Unreachable, BadResponse, Refused }

    val isFault: Boolean get() = kind == Kind.Fault

    val dutch: String
        get() = when (kind) {
            // The 6 seconds named here matches DlnaHttp.READ_TIMEOUT_S.
            Kind.Timeout ->
                "De tv reageert niet (geen antwoord binnen 6 seconden)."
            Kind.Unreachable ->
                "De tv is niet bereikbaar. Staat hij aan en zit hij op hetzelfde netwerk als deze computer?"
            Kind.BadResponse ->
                "De tv gaf een antwoord dat Kijkdoosje niet begrijpt."
            Kind.Refused ->
                "Kijkdoosje stuurt deze tv geen opdrachten: zijn bedieningsadres ligt buiten je eigen netwerk."
            Kind.Http -> when (code) {
                // Here code is an HTTP status. Under Kind.Fault the same number 401 is a UPnP code
                // and gets a different text from faultText.
                401, 403 -> "De tv weigert opdrachten van deze computer (HTTP $code)."
                404 -> "De tv kent deze opdracht niet (HTTP 404)."
                else -> "De tv gaf een foutmelding (HTTP $code)."
            }
            // For code 716 this yields "De tv kon de stream niet vinden of openen. (foutcode
            // 716)". With a null code, faultText takes its else branch and no suffix is added.
            Kind.Fault -> faultText(code, description) + (code?.let { " (foutcode $it)" } ?: "")
        }

    companion object {
        /**
         * Matches any whitespace-free token containing "://", so a scheme-prefixed address is
         * replaced up to the next whitespace.
         */
        private val link = Regex("""\S+://\S+""")

        /** Dutch text for a UPnP fault [code]; for an unknown code the [description]
         *  is shown, with links replaced and cut to 120 characters. */
        fun faultText(code: Int?, description: String?): String = when (code) {
            401 -> "De tv kent deze opdracht niet."
            402 -> "De tv begreep de opdracht niet (ongeldige gegevens)."
            501 -> "De tv kon de opdracht niet uitvoeren."
            606 -> "De tv staat bediening vanaf deze computer niet toe."
            701 -> "Dat kan de tv op dit moment niet."
            702 -> "De tv heeft niets om af te spelen."
            703 -> "De tv kon de stream niet lezen."
            704 -> "De tv speelt dit formaat niet af."
            705 -> "De tv is in gebruik door een andere app."
            710 -> "Op deze manier spoelen kan de tv niet."
            711 -> "Naar die plek kan de tv niet springen."
            714 -> "De tv weigert dit bestandstype."
            715 -> "De tv is met iets anders bezig."
            716 -> "De tv kon de stream niet vinden of openen."
            718 -> "De tv kent deze afspeelsessie niet (meer)."
            in 719..725 -> "De tv weigert de stream (beveiliging of rechten)."
            else -> {
                // Links are replaced before the 120-character cut, so a long address cannot use up
                // the length. A null or blank result falls back to the generic text.
                val d = description?.replace(link, "(link)")?.trim()?.take(120)
                if (d.isNullOrBlank()) "De tv meldde een fout." else "De tv meldde een fout: $d."
            }
        }
    }
}
