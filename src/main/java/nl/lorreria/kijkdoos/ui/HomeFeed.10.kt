/*
 * Renders a filter bar that switches the home feed between all streams and UHD-only streams, and
 * decides for each tile whether its channel counts as UHD. The bar keeps no state of its own: the
 * caller passes uhdOnly and must store the value sent to onChange, or the chips never change.
 * isUhdChannel reads the quality from the tile name and treats a null result as not UHD.
 */
package nl.lorreria.kijkdoos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import nl.lorreria.kijkdoos.data.Tile
import nl.lorreria.kijkdoos.data.videoQuality
import nl.lorreria.kijkdoos.ui.theme.Lux

/**
 * Both chips are driven by the one uhdOnly flag, so exactly one of them is always shown as
 * selected.
 */
@Composable
private fun QualityFilterBar(
    uhdOnly: Boolean,
    onChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 28.dp, top = 20.dp, end = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "Beeldkwaliteit",
            color = Lux.textMuted,
            style = MaterialTheme.typography.labelLarge,
        )
        // Clicking a chip that is already selected still calls onChange with the same value and
        // never turns it off.
        FilterChip(
            selected = !uhdOnly,
            onClick = { onChange(false) },
            label = { Text("Alle streams") },
            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
        )
        FilterChip(
            selected = uhdOnly,
            onClick = { onChange(true) },
            label = { Text("UHD / 4K") },
            // Vinkje alleen tonen als het UHD-filter actief is.
            leadingIcon = if (uhdOnly) { { Icon(Icons.Filled.Done, contentDescription = null) } } else null,
            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
        )
    }
}

/**
 * Bepaalt aan de hand van de kanaalnaam of een kanaal UHD is.
 */
private fun isUhdChannel(t: Tile): Boolean = videoQuality(t.name)?.isUhd ?: false
