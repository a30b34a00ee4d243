/*
 * Renders a tappable category entry for the home feed, with the category's trimmed name, an
 * optional video-quality badge, a trailing arrow and a divider inset to match the row padding.
 */
package nl.lorreria.kijkdoos.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nl.lorreria.kijkdoos.data.Category
import nl.lorreria.kijkdoos.data.VideoQuality
import nl.lorreria.kijkdoos.ui.theme.Lux

// Draws one category row: its name, an optional quality badge, an arrow, and a divider below it.
@Composable
private fun CategoryRow(
    category: Category,
    badge: VideoQuality? = null,
    onClick: () -> Unit,
) {
    // hoverRow comes before padding in the chain, so it applies to the whole padded row rather
    // than only the content inside the padding.
    Row(
        modifier = Modifier.fillMaxWidth().hoverRow(onClick)
            .padding(horizontal = 28.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text and the spacer both have weight 1, so the name is capped at half the width left
        // after the badge and arrow. fill = false lets a short name stay narrower than that cap.
        Text(
            category.name.trim(),
            style = MaterialTheme.typography.bodyLarge,
            color = Lux.Text,
            modifier = Modifier.weight(1f, fill = false),
        )
        // The badge defaults to null, so it appears only when a caller passes a quality.
        if (badge != null) QualityBadge(badge, Modifier.padding(start = 10.dp))
        Spacer(Modifier.weight(1f))
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = Lux.TextMuted)
    }
    // The divider is emitted after the Row rather than inside it, so the parent layout decides
    // where it goes.
    HorizontalDivider(Modifier.padding(horizontal = 28.dp), color = Lux.Line)
}
