/*
 * Provides a private composable that shows a cast menu entry's vector icon, coloured from the
 * shared Lux palette.
 */
package nl.lorreria.kijkdoos.ui.player

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import nl.lorreria.kijkdoos.ui.theme.Lux

// Draws the icon of a cast menu item, tinted gold when selected and muted otherwise.
@Composable
private fun CastMenuItemIcon(icon: ImageVector, selected: Boolean) {
    // A null contentDescription makes accessibility services treat the icon as decorative, so any
    // spoken label has to come from elsewhere.
    Icon(
        imageVector = icon,
        contentDescription = null,
        tint = if (selected) Lux.gold else Lux.textMuted,
    )
}
