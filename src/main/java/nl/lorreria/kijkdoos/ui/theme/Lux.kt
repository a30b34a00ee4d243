/*
 * Holds the app's fixed colour values as one shared object; the theme setup maps them onto
 * Material colour roles.
 */
package nl.lorreria.kijkdoos.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * App-wide colour tokens for the dark theme: deep black surfaces, a warm gold accent ramp,
 * text colours, a hairline colour and accent reds.
 */
object Lux {
    // Core surfaces
    val black = Color(0xFF0A0A0B)
    val surface = Color(0xFF111113)
    val card = Color(0xFF17171B)
    val cardHigh = Color(0xFF202026)

    // Gold accent ramp
    val gold = Color(0xFFD4AF6A)
    val goldBright = Color(0xFFE9CB8D)
    val goldDeep = Color(0xFF3A2F1A)
    val onGold = Color(0xFF1A1408)

    // Text
    val text = Color(0xFFF5F1E8)
    val textMuted = Color(0xFF9C968A)

    val line = Color(0xFF2A2722) // subtle hairline

    val liveRed = Color(0xFFE5484D)
    /**
     * Same value as liveRed but a separate constant, so changing one leaves the other unchanged.
     */
    val heart = Color(0xFFE5484D)
}
