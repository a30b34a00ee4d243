/*
 * Holds the window style bits that fullscreen mode removes or keeps, and pure Int functions over
 * them. The functions strip the frame and edge bits for fullscreen, merge a saved style with the
 * live state bits on restore, and render a style for the log. Nothing here calls Windows, so each
 * result depends only on the arguments.
 */
package nl.lorreria.kijkdoos.window

/**
 * De vaste, reine kant van de Windows-modus: welke stijlbitten ertoe doen
 * en op welke manier de stijl wordt omgezet. Alles hier rekent alleen met
 * gehele getallen; het aanspreken van Windows zelf gebeurt in [Win32].
 */
object Win32Style {

    // GWL_STYLE: alles wat een venster tot een venster met rand, knoppen en
    // menubalk maakt.
    const val WS_MAXIMIZEBOX = 0x00010000
    const val WS_MINIMIZEBOX = 0x00020000
    const val WS_THICKFRAME = 0x00040000
    const val WS_SYSMENU = 0x00080000
    const val WS_CAPTION = 0x00C00000 // WS_BORDER | WS_DLGFRAME

    // GWL_EXSTYLE: de randen die in volledig scherm wegvallen.
    const val WS_EX_DLGMODALFRAME = 0x00000001
    const val WS_EX_WINDOWEDGE = 0x00000100
    const val WS_EX_CLIENTEDGE = 0x00000200
    const val WS_EX_STATICEDGE = 0x00020000

    // De bitten die bij normaal gebruik worden bewaard maar in volledig
    // scherm wegvallen.
    const val FRAME = WS_CAPTION or WS_SYSMENU or WS_THICKFRAME or WS_MINIMIZEBOX or WS_MAXIMIZEBOX
    const val EDGES = WS_EX_DLGMODALFRAME or WS_EX_WINDOWEDGE or WS_EX_CLIENTEDGE or WS_EX_STATICEDGE

    // De toestand van het venster zelf.
    const val WS_MAXIMIZE = 0x01000000
    const val WS_VISIBLE = 0x10000000
    const val WS_MINIMIZE = 0x20000000

    // De toestandsbitten die bij het herstellen uit de levende stijl komen.
    const val STATE = WS_MAXIMIZE or WS_VISIBLE or WS_MINIMIZE

    /**
     * True if any bit of WS_CAPTION or WS_THICKFRAME is set, so a window with only WS_BORDER still
     * counts as framed.
     */
    fun hasFrame(style: Int): Boolean = style and (WS_CAPTION or WS_THICKFRAME) != 0
    fun isZoomed(style: Int): Boolean = style and WS_MAXIMIZE != 0
    fun isIconic(style: Int): Boolean = style and WS_MINIMIZE != 0

    /** Laat van de stijl alleen weg wat een lijst, knopbalk en grepen zijn. */
    fun fullscreenStyle(style: Int): Int = style and FRAME.inv()
    /**
     * Only the EDGES bits are cleared. Like fullscreenStyle, every other bit passes through: for
     * example, 0x10CF0000 (framed and visible) becomes 0x10000000, since FRAME is 0x00CF0000.
     */
    fun fullscreenExStyle(exStyle: Int): Int = exStyle and EDGES.inv()

    /** De stijl waarin een zojuist hersteld venster leeft: vorm en randen
     * opnieuw uit de bewaarde stijl, toestand uit die van het levende (wat
     * Windows intussen zelf zette). */
    fun restoredStyle(saved: Int, current: Int): Int =
        (saved and STATE.inv()) or (current and STATE)

    /** De stijl als leesbare kentekens, voor het logboek. */
    fun describe(style: Int): String {
        val names = listOf(
            WS_CAPTION to "CAPTION",
            WS_THICKFRAME to "THICKFRAME",
            WS_SYSMENU to "SYSMENU",
            WS_MINIMIZEBOX to "MINIMIZEBOX",
            WS_MAXIMIZEBOX to "MAXIMIZEBOX",
            WS_MAXIMIZE to "MAXIMIZE",
            WS_MINIMIZE to "MINIMIZE",
            WS_VISIBLE to "VISIBLE",
        )
        // A label is kept only when all of its bits are set, so CAPTION needs both of its bits.
        // The order of names fixes the order of the output.
        val found = names
            .filter { (bit, _) -> style and bit == bit }
            .joinToString("|") { (_, label) -> label }
        // A style with none of the listed bits, such as 0, yields "- (0x00000000)".
        val label = found.ifEmpty { "-" }
        return "$label (0x%08X)".format(style)
    }
}
