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
    val Black = Color(0xFF0A0A0B)
    val Surface = Color(0xFF111113)
    val Card = Color(0xFF17171B)
    val CardHigh = Color(0xFF202026)

    // Gold accent ramp
    val Gold = Color(0xFFD4AF6A)
    val GoldBright = Color(0xFFE9CB8D)
    val GoldDeep = Color(0xFF3A2F1A)
    val OnGold = Color(0xFF1A1408)

    // Text
    val Text = Color(0xFFF5F1E8)
    val TextMuted = Color(0xFF9C968A)

    val Line = Color(0xFF2A2722) // subtle hairline

    val LiveRed = Color(0xFFE5484D)
    /**
     * Same value as LiveRed but a separate constant, so changing one leaves the other unchanged.
     */
    val Heart = Color(0xFFE5484D)
}
