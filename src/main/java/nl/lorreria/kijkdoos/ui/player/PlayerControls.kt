/*
 * Small Compose building blocks for a video player overlay: status pills, round icon buttons and a
 * tap-or-drag slider. Every clickable control opts out of focus through focusProperties, so it
 * reacts to touch or pointer clicks but is skipped by focus navigation. SlideBar holds no value of
 * its own: it keeps only its measured width and last drag fraction, reports positions through the
 * caller's callbacks, and draws whatever fraction the caller passes back in.
 */
package nl.lorreria.kijkdoos.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import nl.lorreria.kijkdoos.ui.theme.Lux

/** Pill showing "LIVE" at the live edge, or a "back to live" action otherwise. */
@Composable
internal fun LivePill(atLiveEdge: Boolean, onClick: () -> Unit) {
    // Modifier order matters: clip before background rounds the fill, and padding after clickable
    // makes the padded area part of the touch target.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (atLiveEdge) Lux.liveRed else Color(0x99000000))
            // Not focusable; touch / cursor can still click this pill.
            .focusProperties { canFocus = false }
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The white dot appears in both states; only the background colour and label change with
        // atLiveEdge.
        Box(Modifier.size(8.dp).clip(CircleShape).background(Color.White))
        Spacer(Modifier.width(6.dp))
        Text(
            text = if (atLiveEdge) "LIVE" else "Naar live",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * Single-line label on a translucent black chip; long text ends in an ellipsis instead of
 * wrapping.
 */
@Composable
internal fun EpgPill(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0x99000000))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = Color.White,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Round translucent icon button whose icon is 55% of size in dp, e.g. 40 gives a 22 dp icon;
 * highlight only switches the tint to Lux.gold. The caller's modifier comes first, so the size and
 * clip are applied after it.
 */
@Composable
internal fun PlayerButton(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Int = 40,
    highlight: Boolean = false,
) {
    Box(
        modifier = modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(Color(0x99000000))
            // Non-focusable; still tappable with touch or a mouse click.
            .focusProperties { canFocus = false }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = description,
            modifier = Modifier.size((size * 0.55f).dp),
            tint = if (highlight) Lux.gold else Color.White,
        )
    }
}

/** Compact borderless icon button. */
@Composable
internal fun BarButton(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
    size: Int = 36,
    tint: Color = Color.White,
) {
    // Unlike PlayerButton there is no background and no caller modifier, and the icon fills 66% of
    // size, e.g. 36 gives about 23.8 dp.
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(CircleShape)
            .focusProperties { canFocus = false }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = description, tint = tint, modifier = Modifier.size((size * 0.66f).dp))
    }
}

/** A slim bar that reports a 0..1 fraction as the user taps or drags it. */
@Composable
internal fun SlideBar(
    fraction: Float,
    onChange: (Float) -> Unit,
    onDone: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    // width starts at 1 and is later clamped to at least 1, so the divisions by width below never
    // divide by zero, even before the first layout.
    var width by remember { mutableIntStateOf(1) }
    // Kept because onDragEnd and onDragCancel get no position, so they report the last fraction
    // seen.
    var last by remember { mutableFloatStateOf(0f) }
    // The pointerInput(Unit) blocks never restart, so they read these updated states to reach the
    // caller's newest callbacks.
    val change by rememberUpdatedState(onChange)
    val done by rememberUpdatedState(onDone)
    // Clamping only affects drawing; the callbacks get fractions computed from touch positions.
    val f = fraction.coerceIn(0f, 1f)
    val thumb = 12.dp
    val thumbPx = with(LocalDensity.current) { thumb.roundToPx() }
    Box(
        modifier = modifier
            .height(22.dp)
            .onSizeChanged { width = it.width.coerceAtLeast(1) }
            .pointerInput(Unit) {
                // A tap reports one fraction to both callbacks, so it commits at once; tapping
                // x=150 on a 300 px bar gives 0.5.
                detectTapGestures { o ->
                    val v = (o.x / width).coerceIn(0f, 1f)
                    change(v); done(v)
                }
            }
            .pointerInput(Unit) {
                // The press position is reported first, each move updates last and calls onChange,
                // and ending or cancelling the drag commits last through onDone.
                detectDragGestures(
                    onDragStart = { o -> last = (o.x / width).coerceIn(0f, 1f); change(last) },
                    onDrag = { p, _ -> last = (p.position.x / width).coerceIn(0f, 1f); change(last) },
                    onDragEnd = { done(last) },
                    onDragCancel = { done(last) },
                )
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        // The full-width dim track, with the gold fill drawn over it at fraction f.
        Box(Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(Color(0x55FFFFFF)))
        Box(
            Modifier.fillMaxWidth(f).height(4.dp).clip(RoundedCornerShape(2.dp)).background(Lux.gold),
        )
        // The thumb's left edge travels over width minus thumb width so it stays inside the bar:
        // width 300, thumbPx 36 and f 0.5 give x=132. It is held at 0 if the bar is narrower than
        // the thumb.
        Box(
            Modifier
                .offset { IntOffset(x = (f * (width - thumbPx)).toInt().coerceAtLeast(0), y = 0) }
                .size(thumb)
                .clip(CircleShape)
                .background(Lux.goldBright),
        )
    }
}
