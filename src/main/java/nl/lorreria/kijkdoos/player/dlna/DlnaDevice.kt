/*
 * Models a DLNA renderer found on the network and turns its raw description fields into display
 * text. The brand getter feeds label, and label feeds detail, so all three are worked out again
 * from the stored strings on every read. The companion holds the helpers cleanName and brandOf
 * that these getters call.
 */
package nl.lorreria.kijkdoos.player.dlna

/** A DLNA media renderer (smart TV / receiver) discovered on the LAN. */
data class DlnaDevice(
    val udn: String,
    val friendlyName: String,
    val manufacturer: String,
    val modelName: String,
    val modelNumber: String,
    val location: String,
    val avTransport: DlnaService,
    /** Null when the device doesn't expose it. */
    val renderingControl: DlnaService?,
    /** Null when the device doesn't expose it. */
    val connectionManager: DlnaService?,
) {
    /** Normalised vendor: "Samsung", "LG", "Sony", … — null when unrecognised. */
    val brand: String? get() = brandOf(manufacturer, friendlyName, modelName)

    /** The TV's own name, de-noised ("[TV] Hallway" → "Hallway"), prefixed with the brand
     *  when the name doesn't already say it: "Samsung · Hallway". */
    val label: String get() {
        // Falls back to modelName, then "Tv", when the cleaned name is blank, so label is never
        // empty.
        val raw = cleanName(friendlyName).ifBlank { modelName.ifBlank { "Tv" } }
        val b = brand
        // The case-insensitive check avoids doubling the brand: "Samsung TV" with brand Samsung
        // stays as it is, while "Hallway" becomes "Samsung · Hallway".
        return if (b != null && !raw.contains(b, ignoreCase = true)) "$b · $raw" else raw
    }

    /** Secondary line: "Tv via DLNA", followed by the model (name, or number when the name is
     *  blank, at most 32 chars) when it isn't blank and the label doesn't already contain it. */
    val detail: String get() {
        // Reading label here also works out brand and cleanName again.
        val name = label
        // A null model entry is dropped by filterNotNull, so detail is only "Tv via DLNA" when the
        // model is blank or already appears in the label.
        return listOf(
            "Tv via DLNA",
            modelName.trim().ifBlank { modelNumber.trim() }.take(32)
                .takeIf { it.isNotBlank() && !name.contains(it, ignoreCase = true) },
        ).filterNotNull().joinToString(" · ")
    }

    companion object {
        /** Strips surrounding whitespace and a leading `[TV]` or `[Tv]` prefix from the name. */
        fun cleanName(raw: String): String =
            raw.trim().removePrefix("[TV]").removePrefix("[Tv]").trim()

        /**
         * The vendor in the short form users recognise ("LG", "Samsung"), matched against
         * manufacturer, friendlyName and modelName. Otherwise the first word of manufacturer
         * when it is 2 to 16 characters long, else null.
         */
        fun brandOf(manufacturer: String, friendlyName: String, modelName: String): String? {
            // Joining all three fields lets a vendor named only in friendlyName or modelName still
            // be found.
            val all = "$manufacturer $friendlyName $modelName".lowercase()
            // The branches are checked in order, so text containing both "samsung" and "sony"
            // yields Samsung.
            return when {
                "samsung" in all -> "Samsung"
                // The regex matches "lg" only as a whole word, so text like "algo" does not count
                // as LG.
                lgWord.containsMatchIn(all) || "webos" in all -> "LG"
                "sony" in all || "bravia" in all -> "Sony"
                "philips" in all || "tp vision" in all -> "Philips"
                "panasonic" in all -> "Panasonic"
                "hisense" in all -> "Hisense"
                "tcl" in all -> "TCL"
                "sharp" in all -> "Sharp"
                "toshiba" in all -> "Toshiba"
                "kodi" in all || "xbmc" in all -> "Kodi"
                else -> manufacturer.trim().split(' ', ',').firstOrNull()
                    ?.takeIf { it.length in 2..16 }   // manufacturer is device text; cap anything we don't recognise
            }
        }

        /**
         * Compiled once in the companion and shared by every brandOf call.
         */
        private val lgWord = Regex("""\blg\b""", RegexOption.IGNORE_CASE)
    }
}
