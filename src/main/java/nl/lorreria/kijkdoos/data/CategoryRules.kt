/*
 * Classifies IPTV category and title strings by text matching: adult content, ordering rank,
 * language, release year and video quality. It also builds keys that group titles. Quality checks
 * first pass names through qualityText, so superscript and small-caps tags become plain uppercase
 * letters. The ordered token regexes are then tried on that text. The bracket-tag regexes are
 * shared by several functions.
 */
package nl.lorreria.kijkdoos.data

import java.text.Normalizer
import java.util.Locale

/** Volwassen-detectie op categorie. */
fun isAdultCategory(name: String): Boolean {
    val n = name.lowercase()
    // Plain substring test, so any word containing these parts counts.
    return n.contains("xxx") || n.contains("adult") || n.contains("porn") || n.contains("18+") || n.contains("erotic")
}

/** Rangorde van categorieën op voorvoegsel: NL eerst, daarna BE, EN/UK/US/ALL, rest. */
fun categoryRank(name: String): Int {
    // Without a '|' the whole trimmed name is the prefix, e.g. "NL" ranks 0 but "NL Films" ranks
    // 3.
    val prefix = name.substringBefore('|').trim().uppercase()
    return when (prefix) {
        "NEDERLAND", "NL" -> 0
        "BE" -> 1
        "EN", "UK", "US", "ALL" -> 2
        else -> 3
    }
}

/** Camkwaliteit, PPV en sport horen niet in de Nieuw-rij. */
fun isUnwantedForNewest(name: String): Boolean {
    val n = name.uppercase()
    // The space before CAM keeps matches like WEBCAM out.
    return n.contains(" CAM") || n.contains("TELESYNC") || n.contains("PPV") || n.contains("SPORT")
}

/**
 * Jaar in de titel van een film, bijv. "Léon (1994)" → 1994, null als er geen staat of
 * als het buiten 1900..2100 valt. Het laatste jaar telt als het er meer zijn.
 */
fun yearInTitle(name: String): Int? =
    Regex("""\((\d{4})\)""").findAll(name).lastOrNull()?.groupValues?.get(1)?.toIntOrNull()
        ?.takeIf { it in 1900..2100 }

/** Korte tag tussen blokhaken vooraan in een titel, bijv. "[4K] ". */
private val leadingTag = Regex("""^\s*\[[^\]]{1,6}]\s*""")
private val prefixTag = Regex("""^\s*([A-Za-z-]{2,9})\s*(?:\||\s[Il]\s)""")

/** Sleutel van een titel: zonder tag vooraan, getrimd en in kleine letters. */
fun titleKey(name: String): String = name.replace(leadingTag, "").trim().lowercase()

/** Wat de kijkdoos toont: de titel zonder tag vooraan en zonder [+]-tags. */
fun String.displayTitle(): String {
    // Each [+] becomes one space; if nothing remains, the original name is returned.
    val s = replace(leadingTag, "").replace(Regex("""\s*\[\+]\s*"""), " ").trim()
    return s.ifEmpty { this }
}

/** Taalcode voorop in veel IPTV-categorienamen: "EN| FILMS", "DE| ...". */
fun categoryLanguage(categoryName: String): String {
    val prefix = prefixTag.find(categoryName)?.groupValues?.get(1)?.uppercase().orEmpty()
    return when {
        prefix == "NEDERLAND" -> "NL"
        // The regex allows nine characters, so any nine-character prefix except NEDERLAND falls to
        // Overig.
        prefix.isNotEmpty() && prefix.length <= 8 -> prefix
        else -> "Overig"
    }
}

/** Van taalcode naar leesbare naam. */
fun languageName(code: String): String = when (code.uppercase()) {
    "NL" -> "Nederlands"
    "BE" -> "Vlaams"
    "EN", "UK", "US", "USA" -> "Engels"
    "DE" -> "Duits"
    "FR" -> "Frans"
    "ES" -> "Spaans"
    "IT" -> "Italiaans"
    "TR" -> "Turks"
    "EXYU", "EX-YU" -> "Joegoslavisch"
    "PL" -> "Pools"
    "PT" -> "Portugees"
    "AR" -> "Arabisch"
    "GR" -> "Grieks"
    "IN" -> "Indiaas"
    "ALL", "MULTI" -> "Internationaal"
    else -> code
}

/** Smallcaps-letters met hun gewone hoofdletter. */
private val smallCaps = mapOf(
    '\u1D00' to 'A', '\u0299' to 'B', '\u1D04' to 'C', '\u1D05' to 'D', '\u1D07' to 'E',
    '\uA730' to 'F', '\u0262' to 'G', '\u029C' to 'H', '\u026A' to 'I', '\u1D0A' to 'J',
    '\u1D0B' to 'K', '\u029F' to 'L', '\u1D0D' to 'M', '\u0274' to 'N', '\u1D0F' to 'O',
    '\u1D18' to 'P', '\u0280' to 'R', '\uA731' to 'S', '\u1D1B' to 'T', '\u1D1C' to 'U',
    '\u1D20' to 'V', '\u1D21' to 'W', '\u028F' to 'Y', '\u1D22' to 'Z',
)

/** Reeksen superscript-, subscript- en modifierletters, zoals in "ᴴᴰ". */
private val tagLetters = Regex("""[\u02B0-\u02FF\u1D2C-\u1DBF\u2070-\u209F\u2C7C\u2C7D]+""")

/** Kwaliteitstokens van hoog naar laag; de eerste die voorkomt telt. */
private val qualityTokens: List<Pair<VideoQuality, Regex>> = listOf(
    VideoQuality.UHD_16K to "16K",
    VideoQuality.UHD_8K to "8K|4320P",
    VideoQuality.UHD_4K to "4K|UHD|2160P|3840P|ULTRA ?HD",
    VideoQuality.QHD to "QHD|1440P",
    VideoQuality.FHD to "FHD|FULL ?HD|1080[PI]",
    VideoQuality.HD to "HD|720P",
    VideoQuality.SD to "SD|480P|576P",
).map { (q, p) -> q to Regex("""(?<![\p{L}\p{N}])(?:$p)(?![\p{L}\p{N}])""") }

/**
 * Tekst waarin kwaliteitstags herkenbaar zijn: superscriptreeksen los van de rest,
 * NFKC-genormaliseerd, smallcaps als gewone letters en alles in hoofdletters.
 */
fun qualityText(name: String): String {
    // Example: "Film ᴴᴰ" becomes "Film  ᴴᴰ ", NFKC turns it into "Film  HD ", then "FILM  HD ".
    // Small caps are not folded by NFKC, hence the map. Locale.ROOT keeps uppercasing independent
    // of the user's locale.
    val spaced = tagLetters.replace(name) { " ${it.value} " }        // superscriptreeksen los van buurletters
    val folded = Normalizer.normalize(spaced, Normalizer.Form.NFKC)  // superscript → gewone tekens
    return buildString(folded.length) {
        folded.forEach { append(smallCaps[it] ?: it) }              // smallcaps → hoofdletters
    }.uppercase(Locale.ROOT)
}

/**
 * List order decides, so "4K HD" yields UHD_4K. The lookarounds demand standalone tokens, so "HDR"
 * is not HD.
 */
private fun highestQualityIn(text: String): VideoQuality? =
    qualityTokens.firstOrNull { it.second.containsMatchIn(text) }?.first

/** Kijkt eerst naar een kort voorvoegsel vóór '|', daarna naar de hele naam. */
private fun qualityOfName(name: String): VideoQuality? {
    val text = qualityText(name)
    val bar = text.indexOf('|')
    // Only a bar at positions 1 to 10 counts as a prefix. "SD| Film 1080P" gives SD here, where
    // the whole text would give FHD.
    if (bar in 1..10) {
        highestQualityIn(text.substring(0, bar))?.let { return it }
    }
    return highestQualityIn(text)
}

/** Videokwaliteit uit de naam, anders uit de categorienaam. */
fun videoQuality(name: String, categoryName: String? = null): VideoQuality? =
    qualityOfName(name) ?: categoryName?.let { qualityOfName(it) }

/**
 * Sleutel van een titel zonder tags vooraan en zonder kwaliteitstokens, met alleen
 * letters en cijfers, zodat kwaliteitsvarianten van dezelfde titel samenvallen.
 */
fun qualityFreeKey(name: String): String {
    // Strips several bracket tags of up to 12 characters, unlike leadingTag's single six-character
    // tag.
    var s = qualityText(name.replace(leadingTags, ""))
    // Also removes HDR and any three- or four-digit number ending in P or I.
    s = anyQualityToken.replace(s, " ")
    // Example: "[4K] Léon (1994) ᴴᴰ" becomes "LÉON 1994". The key is uppercase, unlike titleKey.
    return nonWord.replace(s, " ").trim()
}

private val anyQualityToken =
    Regex("""(?<![\p{L}\p{N}])(?:16K|8K|4K|UHD|ULTRA ?HD|QHD|FHD|FULL ?HD|HDR|HD|SD|\d{3,4}[PI])(?![\p{L}\p{N}])""")
private val leadingTags = Regex("""^\s*(?:\[[^\]]{1,12}]\s*)+""")
private val nonWord = Regex("""[^\p{L}\p{N}]+""")
