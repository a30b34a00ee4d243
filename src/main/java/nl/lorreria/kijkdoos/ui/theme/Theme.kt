/*
 * Builds a dark Material 3 theme from the Lux colours and applies it to composable content. Three
 * private values are built once, at file initialisation: a colour scheme that assigns Lux tokens
 * to Material roles, a typography derived from the Material defaults, and a five-step corner shape
 * scale. KijkdoosTheme passes all three to MaterialTheme, so content wrapped in it reads them
 * through MaterialTheme.
 */
package nl.lorreria.kijkdoos.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Roles not named here keep darkColorScheme's defaults. Background and surface share the same
 * black, and the container scale rises from Surface through Card to CardHigh.
 */
private val colors = darkColorScheme(
    primary = Lux.gold,
    onPrimary = Lux.onGold,
    primaryContainer = Lux.goldDeep,
    onPrimaryContainer = Lux.goldBright,
    secondary = Lux.goldBright,
    onSecondary = Lux.onGold,
    secondaryContainer = Color(0xFF2B2416),
    onSecondaryContainer = Lux.goldBright,
    tertiary = Lux.goldBright,
    background = Lux.black,
    onBackground = Lux.text,
    surface = Lux.black,
    onSurface = Lux.text,
    surfaceVariant = Lux.card,
    onSurfaceVariant = Lux.textMuted,
    error = Color(0xFFFF7A6E),
    outline = Color(0xFF4A443A),
    outlineVariant = Lux.line,
    surfaceContainerLow = Lux.surface,
    surfaceContainer = Lux.surface,
    surfaceContainerHigh = Lux.card,
    surfaceContainerHighest = Lux.cardHigh,
    surfaceContainerLowest = Lux.black
)

/**
 * Starts from the default Typography and changes only weight, family or letter spacing, so sizes
 * and line heights stay at their defaults. The display and headline styles and titleLarge switch
 * to serif, while the smaller titles and the labels keep the default family.
 */
private val typography: Typography = Typography().let { t ->
    t.copy(
        displayLarge = t.displayLarge.copy(fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Serif),
        displayMedium = t.displayMedium.copy(fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Serif),
        displaySmall = t.displaySmall.copy(fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Serif),
        headlineLarge = t.headlineLarge.copy(fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Serif),
        headlineMedium = t.headlineMedium.copy(fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Serif),
        headlineSmall = t.headlineSmall.copy(fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Serif),
        titleLarge = t.titleLarge.copy(fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Serif),
        titleMedium = t.titleMedium.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.2.sp),
        titleSmall = t.titleSmall.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.2.sp),
        labelLarge = t.labelLarge.copy(fontWeight = FontWeight.SemiBold, letterSpacing = 0.6.sp),
        labelMedium = t.labelMedium.copy(letterSpacing = 0.4.sp),
        labelSmall = t.labelSmall.copy(letterSpacing = 0.6.sp)
    )
}

/**
 * The arguments are positional, so their order decides which size each radius fills.
 */
private val shapes = Shapes(
    RoundedCornerShape(6.dp),                 // extraSmall
    RoundedCornerShape(10.dp),                // small
    RoundedCornerShape(14.dp),                // medium
    RoundedCornerShape(20.dp),                // large
    RoundedCornerShape(28.dp)                 // extraLarge
)

@Composable
fun KijkdoosTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = colors,
        shapes = shapes,
        typography = typography,
        content = content
    )
}
