/*
 * Draws a section header row: a title that fills the spare width and, only when a callback is
 * given, a clickable "Alles" link with an arrow. One interaction source is shared by the link's
 * hoverable modifier and a hover-state reader, so pointer hover drives the link's background tint.
 */
package nl.lorreria.kijkdoos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import nl.lorreria.kijkdoos.ui.theme.Lux

/**
 * Leaving onMore at its null default gives a header with the title alone.
 */
@Composable
private fun SectionHeader(
    title: String,
    onMore: (() -> Unit)? = null
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 28.dp, end = 20.dp, top = 24.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weighted children are measured after the others, so the link keeps its full size and the
        // title gets whatever width is left.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = Lux.text,
            style = MaterialTheme.typography.titleLarge
        )
        if (onMore != null) {
            // remember keeps one source across recompositions, so the hover state is not lost each
            // time the header redraws.
            val src = remember { MutableInteractionSource() }
            // Reading this state means a change in hover recomposes the header and switches the
            // tint.
            val hovered by src.collectIsHoveredAsState()
            // Clip comes before background so the tint has rounded corners, and padding comes last
            // so the tint and the click area both include it.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    // Faint gold tint while hovered
                    .background(if (hovered) Color(0x14D4AF6A) else Color.Transparent)
                    .hoverable(src)
                    .pointerHoverIcon(PointerIcon.Hand)
                    .clickable { onMore() }
                    .padding(horizontal = 8.dp, vertical = 4.dp)
            ) {
                Text("Alles", color = Lux.gold, style = MaterialTheme.typography.labelLarge)
                // The arrow is decorative next to the text, so it has no content description.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    tint = Lux.gold,
                    modifier = Modifier.size(18.dp)
                )
            }
        }
    }
}
