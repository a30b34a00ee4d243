/*
 * Shared Compose building blocks for the desktop screens: a keyed loader with retry (rememberLoad)
 * and the view that renders its three states (LoadView), poster cards and horizontal arrow rows,
 * hover and focus modifiers, and small buttons and bars. Text helpers turn raw channel, title and
 * episode strings into display names with regexes, and each falls back to the original text when
 * cleaning leaves nothing. Poster passes one interaction source to both hoverCard and its click
 * handler, so hover and focus feedback come from the same source. LoadView expects the LoadHolder
 * produced by rememberLoad, and its retry button feeds back into that loader's restart counter.
 */
@file:OptIn(ExperimentalMaterial3Api::class, ExperimentalComposeUiApi::class)

package nl.lorreria.kijkdoos.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import java.awt.Desktop
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import nl.lorreria.kijkdoos.data.Episode
import nl.lorreria.kijkdoos.data.Tile
import nl.lorreria.kijkdoos.data.VideoQuality
import nl.lorreria.kijkdoos.data.videoQuality
import nl.lorreria.kijkdoos.ui.theme.Lux

/**
 * Anchored full-string match of 6 to 20 letters, digits, underscores or hyphens. Anything else,
 * including spaces inside the code, fails.
 */
private val youtubeId = Regex("^[A-Za-z0-9_-]{6,20}$")

/** Standaardbreedte van een poster-kaart. */
val posterWidth = 160.dp

/**
 * Laadt [block] bij elke nieuwe [key] en na een retry opnieuw. Met een [initial]-waarde start de
 * state direct op Ok en toont de eerste laadbeurt geen laad-indicator.
 */
@Composable
fun <T> rememberLoad(key: Any?, initial: T? = null, block: suspend () -> T): LoadHolder<T> {
    // Restart counter. It is a produceState key, so every increment cancels the running block and
    // starts it again.
    var attempt by remember { mutableIntStateOf(0) }
    // A remembered array rather than state, so clearing the flag does not trigger recomposition.
    // It is true only until the producer first runs with an initial value.
    val seeded = remember { booleanArrayOf(initial != null) }
    // key and attempt restart the producer. The initial value is used only on first composition,
    // so a later change of initial has no effect.
    val state = produceState<Load<T>>(
        if (initial != null) Load.Ok(initial) else Load.Loading,
        key,
        attempt,
    ) {
        // Only the first run after seeding keeps the initial Ok value visible while block runs.
        // Every later run, whether from a new key or a retry, shows Loading first.
        if (seeded[0]) seeded[0] = false else value = Load.Loading
        // Cancellation, for example a key change mid-load, is rethrown so a cancelled run never
        // ends up as an Err. Other exceptions become Err with their message, or the class simple
        // name when the message is null.
        value = try {
            Load.Ok(block())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Load.Err(e.message ?: e.javaClass.simpleName)
        }
    }
    // The holder gets a snapshot of the current state and a retry lambda. For example, retry moves
    // attempt from 0 to 1, which reruns block.
    return LoadHolder(state.value) { attempt++ }
}

/** Trailer-code is een YouTube-video-id: (gevalideerde) code → kijk-URL. */
@Composable
fun TrailerButton(code: String) {
    // An empty or invalid code returns before anything is composed, so no button appears. Only a
    // validated id is put into the URL.
    val id = code.trim().takeIf { it.matches(youtubeId) } ?: return
    OutlinedButton(
        onClick = {
            try {
                // getDesktop or browse can throw when the platform has no desktop support or no
                // handler. The catch keeps the click from crashing the UI.
                Desktop.getDesktop().browse(URI("https://www.youtube.com/watch?v=$id"))
            } catch (e: Exception) {
                // geen browser beschikbaar: stil negeren
            }
        },
        modifier = Modifier.fillMaxWidth().pointerHoverIcon(PointerIcon.Hand),
    ) {
        Icon(Icons.Default.PlayArrow, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Bekijk trailer")
    }
}

// Provider-prefix zoals "NL| " vóór de zendernaam (max. zes tekens, ook klein-kapitalen),
// alleen aan het begin van de naam en altijd mét het "|"-scheidingsteken.
private val channelPrefix = Regex("^\\s*[A-Za-z0-9\\u1D00-\\u1D2B]{1,6}\\s*\\|\\s*")

/**
 * Deletes every run of characters in the three listed code-point ranges, wherever they occur in
 * the name.
 */
private val superscripts = Regex("[\\u02B0-\\u02FF\\u1D2C-\\u1DBF\\u2070-\\u209F]+")
private val trailingQuality =                            // kwaliteit-suffix in de naam
    // Een of meer kwaliteit-tokens aan het eind: als superscript of als los woord.
    Regex("(?:\\s*(?:\u1d41\u1d34\u1d30|\u1da0\u1d34\u1d30|\u1d34\u1d30|\u02e2\u1d30|\u1d58\u02b0\u1d48|\u1da0\u02b0\u1d48|\u02b0\u1d48|\u02e2\u1d48)|\\s+(?i:16K|8K|4K|UHD|FHD|HD|SD))+\\s*$")

// Titels hebben soms een "[NL] "-achtig voorvoegsel en een "[+]"-markering; die horen
// niet bij de echte titel.
private val titlePrefix = Regex("^\\s*\\[[^\\]]{1,6}]\\s*")
/**
 * The surrounding whitespace is part of the match, so replacing with one space keeps words apart
 * without doubling spaces. For example, "A [+] B" becomes "A B".
 */
private val plusMark = Regex("\\s*\\[\\+]\\s*")

/**
 * Used with matches, so the whole text must be the code. "S01E02" and "s1e2" qualify, "S01E02
 * Pilot" does not.
 */
private val episodeCode = Regex("(?i)s\\d+e\\d+")

/** Weergavenaam van een zender, zonder provider-/kwaliteit-prefix en superscript-codes. */
fun channelName(name: String): String {
    // Quality markers are removed first, then the provider prefix and superscripts. Runs of
    // whitespace are then collapsed to one space.
    var stripped = withoutQuality(name)
    stripped = stripped.replace(channelPrefix, "").replace(superscripts, "")
    stripped = stripped.replace(Regex("\\s+"), " ").trim()
    // If cleaning empties the string, the raw name is shown instead of a blank label.
    return stripped.takeIf(String::isNotEmpty) ?: name
}

/** Naam zonder kwaliteit-prefix ("FHD|") en kwaliteit-suffix; die wordt als badge getoond. */
fun withoutQuality(name: String): String {
    var s = name
    // Only the first "|" counts. Its index must be 1 to 8, so there is 1 to 8 characters before it
    // and none at index 0. For "FHD|Film" the text "FHD" is checked with videoQuality, and the
    // prefix is dropped only when that returns non-null.
    val bar = s.indexOf('|')
    if (bar in 1..8 && videoQuality(s.substring(0, bar)) != null) {
        s = s.substring(bar+1)
    }
    // Strips one or more trailing quality tokens in a row, together with their leading whitespace.
    // For example, "Film HD" becomes "Film".
    s = s.replace(trailingQuality, "").trim()
    return s.takeIf(String::isNotEmpty) ?: name
}

/** Kleine badge met het kwaliteit-label: UHD goud gevuld, SD gedempt, de rest met gouden rand. */
@Composable
fun QualityBadge(quality: VideoQuality, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(4.dp)
    // The triple is fill, text colour and border colour. isUhd is tested before the SD case, and
    // every other quality gets a transparent fill with a gold border at 70% alpha.
    val (fill, text, line) = when {
        quality.isUhd -> Triple(Lux.gold, Lux.onGold, Lux.gold)
        quality == VideoQuality.SD -> Triple(Color.Transparent, Lux.textMuted, Lux.line)
        else -> Triple(Color.Transparent, Lux.gold, Lux.gold.copy(alpha = 0.7f))
    }
    Text(
        quality.label,
        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold, letterSpacing = 0.4.sp),
        color = text,
        maxLines = 1,
        modifier = modifier
            .clip(shape)
            .background(fill)
            .border(1.dp, line, shape)
            .padding(horizontal = 5.dp, vertical = 1.dp),
    )
}

/** Kwaliteit-badge voor een zendernaam; niets als de naam geen kwaliteit-code bevat. */
@Composable
fun ChannelQualityBadge(name: String, modifier: Modifier = Modifier) {
    // videoQuality is given the full name, and no badge is composed when it returns null.
    videoQuality(name)?.let { QualityBadge(it, modifier) }
}

/**
 * Removes a leading bracket tag of 1 to 6 characters and any "[+]" marks. For example, "[NL] Film
 * [+]" becomes "Film". If the result is empty, the original name is returned.
 */
fun cleanTitle(name: String): String {
    var s = name.replace(titlePrefix, "")
    s = s.replace(plusMark, " ").trim()
    return s.takeIf(String::isNotEmpty) ?: name
}

/**
 * Seconds are multiplied by 1000 for Date's milliseconds. The formatter uses the JVM default time
 * zone, so 0 shows as "00:00" only under UTC.
 */
fun clockTime(epochSeconds: Long): String =
    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(epochSeconds * 1000))

/**
 * Afleveringsnaam uit de titel (deel na de laatste " - "); valt terug op "Aflevering N" bij een
 * lege naam of een kale S1E2-code.
 */
fun episodeName(e: Episode): String {
    // Without " - " in the title, the whole title is used. For "Show - S01E02" the part "S01E02"
    // is a bare code, so the result is "Aflevering 2" when number is 2. "Show - Pilot" gives
    // "Pilot".
    val t = e.title.substringAfterLast(" - ", e.title).trim()
    return if (t.isBlank() || episodeCode.matches(t)) "Aflevering ${e.number}" else t
}

/**
 * Horizontale rij met pijl-knoppen aan beide kanten zodra er te scrollen valt; Shift + muiswiel
 * scrolt de rij horizontaal. De inhoud gebruikt dezelfde DSL als een [LazyRow].
 */
@Composable
fun ArrowRow(
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    contentPadding: PaddingValues = PaddingValues(horizontal = 18.dp),
    spacing: Dp = 14.dp,
    content: LazyListScope.() -> Unit,
) {
    // Scroll and arrow clicks start suspend calls on this scope, which is tied to the composition.
    val scope = rememberCoroutineScope()
    Box(modifier.onPointerEvent(PointerEventType.Scroll) { event ->
        val change = event.changes.firstOrNull() ?: return@onPointerEvent
        // Acts only with Shift held, on a vertical wheel delta that nothing else has consumed.
        // Without Shift the event passes through, so an enclosing vertical list still scrolls.
        if (event.keyboardModifiers.isShiftPressed && !change.isConsumed && change.scrollDelta.y != 0f) {
            // Each wheel step is scaled by 80, so a delta of 1.0 jumps 80 px with no animation.
            // Consuming the change keeps outer scrollers from also reacting.
            scope.launch { state.scrollBy(change.scrollDelta.y * 80f) }
            change.consume()
        }
    }) {
        // Passing the shared state lets the arrows read the row's scroll position and drive it.
        LazyRow(
            state = state,
            contentPadding = contentPadding,
            horizontalArrangement = Arrangement.spacedBy(spacing),
            content = content,
        )
        // canScrollBackward and canScrollForward are observed state, so each arrow appears or
        // disappears as the row reaches an end.
        if (state.canScrollBackward) {
            RowArrow(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Naar links",
                modifier = Modifier.align(Alignment.CenterStart).padding(start = 6.dp)) {
                // Scrolls by one full viewport width, animated. The negative value moves left, and
                // the right arrow uses the positive value.
                scope.launch { state.animateScrollBy(-state.layoutInfo.viewportSize.width.toFloat()) }
            }
        }
        if (state.canScrollForward) {
            RowArrow(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Naar rechts",
                modifier = Modifier.align(Alignment.CenterEnd).padding(end = 6.dp)) {
                scope.launch { state.animateScrollBy(state.layoutInfo.viewportSize.width.toFloat()) }
            }
        }
    }
}

/** Een rond pijl-knopje voor de rij-randen. */
@Composable
private fun RowArrow(icon: ImageVector, description: String, modifier: Modifier, onClick: () -> Unit) {
    // Each arrow has its own source, so hover on one arrow does not affect the other.
    val src = remember { MutableInteractionSource() }
    // Hover changes both the background shade and the border colour.
    val hovered by src.collectIsHoveredAsState()
    Box(
        modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(if (hovered) Color(0xEE000000) else Color(0xB3000000))
            .border(1.dp, if (hovered) Lux.gold else Lux.line, CircleShape)
            .hoverable(src)
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is tinted gold in both hover states, and only the circle around it changes.
        Icon(icon, contentDescription = description, tint = Lux.gold, modifier = Modifier.size(30.dp))
    }
}

/** Rij-modifier: lichte achtergrond bij hover, en hand-cursor + klik wanneer [onClick] gezet is. */
@Composable
fun Modifier.hoverRow(onClick: (() -> Unit)? = null): Modifier {
    // hoverable is always attached, but the tint shows only when onClick is set. Rows without a
    // handler therefore show no hover feedback.
    val src = remember { MutableInteractionSource() }
    val hovered by src.collectIsHoveredAsState()
    return this
        .background(if (hovered && onClick != null) Color(0x14D4AF6A) else Color.Transparent)
        .hoverable(src)
        .then(
            if (onClick != null) Modifier.pointerHoverIcon(PointerIcon.Hand).clickable(onClick = onClick)
            else Modifier
        )
}


/** Kaart-hover: licht inzoomen + gouden rand bij hover of focus, met hand-cursor. */
@Composable
fun Modifier.hoverCard(
    source: MutableInteractionSource,
    shape: Shape = RoundedCornerShape(12.dp),
    zoom: Float = 1.03f,
): Modifier {
    // The caller owns source and must also attach the clickable or focusable that reports focus to
    // it. This modifier only adds hoverable.
    val hovered by source.collectIsHoveredAsState()
    val focused by source.collectIsFocusedAsState()
    val active = hovered || focused
    // The animation runs between 1 and zoom. With the default 1.03 the card grows by 3% while
    // hovered or focused.
    val s by animateFloatAsState(if (active) zoom else 1f)
    return this.hoverable(source).pointerHoverIcon(PointerIcon.Hand)
        .scale(s)
        .then(if (active) Modifier.border(1.5.dp, Lux.gold, shape) else Modifier)
}

/**
 * Poster-kaart met afbeelding, optioneel favoriet-hart en waardering, met de titel eronder.
 * [onLongClick] wordt ook bij een rechtermuisklik aangeroepen en via het hart-icoon.
 */
@Composable
fun Poster(
    tile: Tile,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    favorite: Boolean = false,
    onLongClick: (() -> Unit)? = null,
) {
    // One source is shared by combinedClickable on the whole column and hoverCard on the image.
    // Focus therefore comes from the column, and hover from the image box only.
    val src = remember { MutableInteractionSource() }
    val hovered by src.collectIsHoveredAsState()
    val focused by src.collectIsFocusedAsState()
    val active = hovered || focused
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier = modifier
            .onPointerEvent(PointerEventType.Press) { if (it.buttons.isSecondaryPressed) onLongClick?.invoke() }
            .combinedClickable(interactionSource = src, indication = null, onLongClick = onLongClick, onClick = onClick)
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .hoverCard(src, shape)
                .clip(shape)
                .background(Lux.card),
        ) {
            AsyncImage(
                model = posterThumb(tile.image),
                contentDescription = tile.name,
                contentScale = ContentScale.Crop,
                placeholder = ColorPainter(Lux.card),
                error = ColorPainter(Lux.cardHigh),
                modifier = Modifier.fillMaxSize(),
            )
            // The heart stays visible for favourites. For non-favourites it appears only while
            // hovered, and only when there is a toggle action. Clicking the heart goes to its own
            // clickable instead of the card's onClick.
            if (favorite || (hovered && onLongClick != null)) {
                Icon(
                    if (favorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    contentDescription = if (favorite) "Favoriet" else "Aan favorieten toevoegen",
                    tint = if (favorite) Lux.heart else Lux.text,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(6.dp)
                        .size(22.dp)
                        .then(if (onLongClick != null) Modifier.clickable(onClick = onLongClick) else Modifier),
                )
            }
            // A null, non-numeric, zero or negative rating hides the badge. "7.46" shows as one
            // decimal, formatted in the default locale, so the separator may be a comma.
            tile.rating?.toDoubleOrNull()
                ?.takeIf { it > 0 }
                ?.let { rating ->
                    Text(
                        "★ ${"%.1f".format(rating)}",
                        style = MaterialTheme.typography.labelSmall,
                        color = Lux.gold,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(4.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color(0xAA000000))
                            .padding(horizontal = 5.dp, vertical = 1.dp),
                    )
                }
        }
        // The title is cleaned of tag prefixes and plus marks. It turns brighter while the card is
        // hovered or focused.
        Text(
            cleanTitle(tile.name),
            style = MaterialTheme.typography.bodySmall,
            color = if (active) Lux.text else Lux.textMuted,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 6.dp, bottom = 8.dp),
        )
    }
}

/** Knop om een titel aan favorieten toe te voegen of eruit te halen. */
@Composable
fun FavoriteButton(isFavorite: Boolean, onToggle: () -> Unit) {
    OutlinedButton(onClick = onToggle, modifier = Modifier.fillMaxWidth().pointerHoverIcon(PointerIcon.Hand)) {
        Icon(
            if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
            contentDescription = null,
            tint = if (isFavorite) Lux.heart else LocalContentColor.current,
        )
        Spacer(Modifier.width(8.dp))
        Text(if (isFavorite) "In favorieten (klik om te verwijderen)" else "Toevoegen aan favorieten")
    }
}

/** Toont een laad-indicator, een foutmelding met opnieuw-knop, of de inhoud van een [LoadHolder]. */
@Composable
fun <T> LoadView(holder: LoadHolder<T>, modifier: Modifier = Modifier, content: @Composable (T) -> Unit) {
    // The when covers every Load state. Err shows its message with a button that calls
    // holder.retry, which for a rememberLoad holder increments the restart counter.
    when (val s = holder.state) {
        Load.Loading -> Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        is Load.Err -> Column(
            modifier = modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(s.message, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
            Button(
                onClick = holder.retry,
                modifier = Modifier.padding(top = 16.dp).pointerHoverIcon(PointerIcon.Hand)
            ) { Icon(Icons.Default.Refresh, contentDescription = null); Text("Opnieuw proberen") }
        }
        is Load.Ok -> content(s.value)
    }
}

/**
 * A top bar whose title is cut to one line with an ellipsis. The back icon calls onBack.
 */
@Composable
fun BackBar(title: String, onBack: () -> Unit) {
    TopAppBar(
        title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = {
            IconButton(
                onClick = onBack,
                modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
            ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Terug") }
        },
    )
}

/** De zoekbox. */
@Composable
fun SearchField(
    query: String,
    onChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    // The field shows only the query passed in. Typing and clearing both go through onChange, so
    // the caller must store the new text.
    OutlinedTextField(
        value = query,
        onValueChange = onChange,
        modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        placeholder = { Text(placeholder) },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        trailingIcon = {
            if (query.isNotEmpty()) {
                // Appears only while there is text, and clears it by reporting an empty string
                // through onChange.
                IconButton(
                    onClick = { onChange("") },
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand)
                ) { Icon(Icons.Default.Close, contentDescription = "Wis") }
            }
        },
        singleLine = true,
        shape = RoundedCornerShape(28.dp),
    )
}
