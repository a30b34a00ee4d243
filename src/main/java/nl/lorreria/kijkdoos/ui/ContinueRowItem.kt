/*
 * Renders one continue-watching card per list index, for use inside a lazy list item. The index
 * selects an entry, and a tap anywhere on the card passes that entry to the resume callback. One
 * interaction source is shared by the click handler and hoverCard, so both respond to the same
 * presses and hovers. The progress bar appears only when the entry has a positive duration.
 */
package nl.lorreria.kijkdoos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import nl.lorreria.kijkdoos.data.WatchEntry
import nl.lorreria.kijkdoos.ui.theme.Lux

/** Landscape continue-watching card: thumbnail with a resume badge and a progress bar,
 *  plus the item's title below. */
internal class ContinueRowItem(
    private val items: List<WatchEntry>,
    private val onResume: (WatchEntry) -> Unit,
) {
    /**
     * The index must be within the bounds of items, because items[index] throws otherwise; as a
     * LazyItemScope extension it can only be called from a lazy list item.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val entry = items[index]
        // remember keeps the same interaction source across recompositions, so hoverCard keeps
        // seeing this item's interactions; indication = null suppresses the default click ripple.
        val interaction = remember { MutableInteractionSource() }
        val shape = RoundedCornerShape(12.dp)
        Column(
            Modifier
                .width(240.dp)
                .clickable(interactionSource = interaction, indication = null) { onResume(entry) },
        ) {
            // At the fixed 240 dp width, the 16:10 ratio gives a 150 dp tall thumbnail; hoverCard
            // comes before clip, so only the background and children are clipped to the shape.
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 10f)
                    .hoverCard(interaction, shape)
                    .clip(shape)
                    .background(Lux.card),
            ) {
                AsyncImage(
                    model = stillThumb(entry.image),
                    contentDescription = entry.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // Box children draw in order, so this gradient covers the image, staying clear in
                // the top half and darkening the lower edge behind the bar.
                Box(
                    Modifier.fillMaxSize().background(
                        Brush.verticalGradient(0.5f to Color.Transparent, 1.0f to Color(0xCC000000)),
                    ),
                )
                // RoundedCornerShape(50) is 50 percent, making a circle; padding after background
                // shrinks the glyph to 26 dp inside the 40 dp disc.
                Icon(
                    Icons.Default.PlayArrow, "Verder kijken",
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(40.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color(0x99000000))
                        .padding(7.dp),
                    tint = Lux.text,
                )
                // An entry with zero or negative duration gets no bar; progress is passed as a
                // lambda, so watchProgress is read when the bar draws.
                if (entry.duration > 0) {
                    LinearProgressIndicator(
                        progress = { watchProgress(entry) },
                        Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(3.dp),
                        color = Lux.gold,
                        trackColor = Color(0x66FFFFFF),
                    )
                }
            }
            // Long titles are cut to two lines ending in an ellipsis.
            Text(
                entry.title,
                color = Lux.text,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}

/** Watched share of the entry, 0..1; only called for a positive duration. */
internal fun watchProgress(e: WatchEntry): Float = (e.position.toFloat() / e.duration).coerceIn(0f, 1f)
