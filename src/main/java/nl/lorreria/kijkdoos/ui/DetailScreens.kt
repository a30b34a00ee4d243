/*
 * Renders the movie and series detail screens. Each screen loads its detail object from Repo with
 * rememberLoad keyed by the id, and LoadView passes the loaded value to the content lambda. Both
 * screens share DetailHeader (backdrop, gradient, poster, title, meta chips) and then list
 * favorites, trailer and info blocks. Play actions first set Repo.nowPlaying and then hand the
 * stream URL and a display title to onPlay. Saved playback positions from Repo turn the play
 * labels into resume labels. BackOverlay is the last child of each root Box, so it is drawn on top
 * of the scrolling content.
 */
package nl.lorreria.kijkdoos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import nl.lorreria.kijkdoos.data.ContentType
import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.Tile
import nl.lorreria.kijkdoos.data.WatchEntry
import nl.lorreria.kijkdoos.data.displayTitle
import nl.lorreria.kijkdoos.ui.theme.Lux

/**
 * Converts milliseconds to a clock string using truncating integer division, with an hours field
 * only from one hour up. For example, 3,725,000 ms gives 3725 s, formatted as "1:02:05", while
 * 65,000 ms gives "1:05".
 */
internal fun formatTime(ms: Long): String {
    val total = ms / 1000
    return if (total >= 3600) "%d:%02d:%02d".format(total / 3600, total % 3600 / 60, total % 60)
    else "%d:%02d".format(total / 60, total % 60)
}

/**
 * Returns null when the rating is null, not a number, or zero or below, so listOfNotNull drops it
 * from the meta chips. "7.25" becomes "★ 7.3", with the decimal separator taken from the default
 * locale. MetaChip keys its gold colour on the leading star.
 */
private fun ratingText(rating: String?): String? =
    rating?.toDoubleOrNull()?.takeIf { it > 0 }?.let { "★ %.1f".format(it) }

/** Parses "m:ss" or "h:mm:ss" into milliseconds; null when the text is not such a clock value. */
internal fun parseClock(text: String): Long? {
    // The return inside the map lambda leaves parseClock itself, because map is inline. So any
    // part that is not a number, such as "1:xx", makes the whole result null.
    val parts = text.trim().split(':').map { it.toLongOrNull() ?: return null }
    // Only two or three fields are accepted. "1:02:03" gives 3723 s and then 3,723,000 ms, while
    // "5" or "1:2:3:4" give null.
    val seconds = when (parts.size) {
        2 -> parts[0] * 60 + parts[1]
        3 -> parts[0] * 3600 + parts[1] * 60 + parts[2]
        else -> return null
    }
    return seconds * 1000
}

// ============================ Gedeelde header ============================

/** Header met backdrop, verloop voor leesbare tekst, poster, titel en meta-chips. */
@Composable
private fun DetailHeader(
    backdrop: String?,
    poster: String?,
    title: String,
    meta: List<String>,
) {
    // The header has a fixed height of 440 dp. The image, the gradient and the title row are
    // stacked in this Box in drawing order, so the gradient sits over the image and the text sits
    // over both.
    Box(
        Modifier.fillMaxWidth().height(440.dp),
    ) {
        // When there is no backdrop, the poster URL is used as the background instead. If both are
        // null, the model is whatever backdropLarge returns for null.
        AsyncImage(
            model = backdropLarge(backdrop ?: poster),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // Verloop: donker en diep van boven/onder, transparant in het midden.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0f to Color(0xA0000000),
                    0.28f to Color.Transparent,
                    0.62f to Color(0x990A0A0B),
                    1f to Lux.black,
                ),
            ),
        )
        // Titel onderaan links.
        Row(
            Modifier.align(Alignment.BottomStart).padding(horizontal = 40.dp, vertical = 12.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The thumbnail and its spacer are emitted together, so a missing poster leaves no
            // empty gap before the title.
            if (poster != null) {
                AsyncImage(
                    model = posterThumb(poster),
                    contentDescription = null,
                    modifier = Modifier.width(170.dp).aspectRatio(2f / 3f)
                        .clip(RoundedCornerShape(12.dp)).background(Lux.card),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(16.dp))
            }
            // weight(1f) gives the title column all the width left after the poster. Long titles
            // then wrap to at most three lines and end in an ellipsis.
            Column(Modifier.weight(1f).padding(bottom = 4.dp)) {
                Text(
                    title,
                    style = MaterialTheme.typography.headlineMedium,
                    color = Lux.text,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                // The chip row is skipped when the list is empty, so no extra top padding is added
                // under the title.
                if (meta.isNotEmpty()) {
                    Row(
                        Modifier.padding(top = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        meta.forEach { MetaChip(it) }
                    }
                }
            }
        }
    }
}

/**
 * Pill-shaped label for a single meta value. Text starting with "★" (the format ratingText
 * produces) is drawn in gold, and everything else in the normal text colour.
 */
@Composable
private fun MetaChip(text: String) {
    val isRating = text.startsWith("★")
    Text(
        text,
        style = MaterialTheme.typography.labelMedium,
        color = if (isRating) Lux.gold else Lux.text,
        maxLines = 1,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(Color(0x22F5F0E8))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    )
}

/**
 * Labelled detail line with the label uppercased in gold above its value. It is used only for
 * optional fields that were present.
 */
@Composable
private fun InfoBlock(label: String, value: String) {
    Column(Modifier.padding(top = 4.dp)) {
        Text(
            label.uppercase(),
            color = Lux.gold,
            style = MaterialTheme.typography.labelSmall,
            letterSpacing = 1.6.sp,
        )
        Text(value, color = Lux.text, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 2.dp))
    }
}

/**
 * Round back button with a hand cursor on hover. Callers place it after the content in the same
 * Box, so it stays clickable above the header.
 */
@Composable
private fun BackOverlay(onBack: () -> Unit) {
    FilledTonalIconButton(onClick = onBack, modifier = Modifier.padding(16.dp).pointerHoverIcon(PointerIcon.Hand)) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Terug")
    }
}

// ========================= Film detail =========================

@Composable
fun MovieDetailScreen(id: String, onBack: () -> Unit, onPlay: (url: String, title: String) -> Unit) {
    // The load state is remembered per id, so switching to another movie id starts a new
    // Repo.movieDetail call.
    val st = rememberLoad(id) { Repo.movieDetail(id) }
    Box(Modifier.fillMaxSize().background(Lux.black)) {
        LoadView(st) { m ->
            val url = Repo.movieUrl(m.id, m.ext)
            // The saved position is in milliseconds for this exact URL. A value above zero changes
            // the button text to a resume label with formatTime.
            val saved = Repo.savedPosition(url)
            val title = m.name.displayTitle()
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                DetailHeader(
                    backdrop = m.backdrop,
                    poster = m.poster,
                    title = title,
                    meta = listOfNotNull(m.year, m.duration, ratingText(m.rating)),
                )
                Column(
                    Modifier.widthIn(max = 820.dp).padding(horizontal = 40.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The click lambda is remembered against every value it captures, so it is
                    // rebuilt only when one of them changes. Setting now-playing before calling
                    // onPlay means the entry is recorded before the caller acts on playback.
                    val play = remember(m, url, onPlay, title) {
                        {
                            Repo.nowPlaying = WatchEntry.forMovie(m, url); onPlay(url, title)
                        }
                    }
                    Button(onClick = play, modifier = Modifier.fillMaxWidth().height(54.dp).pointerHoverIcon(PointerIcon.Hand)) {
                        Icon(Icons.Default.PlayArrow, null)
                        Spacer(Modifier.width(8.dp))
                        Text(
                            if (saved > 0) "Verder kijken (${formatTime(saved)})" else "Afspelen",
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                    // isFavorite is read on every composition, so the button reflects the current
                    // state. The toggle lambda is remembered only per movie, because it captures
                    // nothing else.
                    val fav = Repo.isFavorite(ContentType.MOVIES, m.id)
                    val toggleFav = remember(m) {
                        {
                            Repo.toggleFavorite(
                                ContentType.MOVIES,
                                Tile(m.id, m.name, m.poster, m.rating)
                            )
                            // The explicit Unit makes the lambda's type () -> Unit, whatever
                            // toggleFavorite returns.
                            Unit
                        }
                    }
                    FavoriteButton(fav, toggleFav)
                    m.trailer?.let { TrailerButton(it) }
                    m.genre?.let { Text(it, color = Lux.textMuted, style = MaterialTheme.typography.labelLarge) }
                    m.plot?.let { Text(it, color = Lux.text, style = MaterialTheme.typography.bodyLarge) }
                    m.director?.let { InfoBlock("Regie", it) }
                    m.cast?.let { InfoBlock("Cast", it) }
                    // The original title is shown only when it differs from the display name,
                    // ignoring case.
                    m.originalName?.takeIf { !it.equals(m.name, true) }?.let { InfoBlock("Originele titel", it) }
                    m.country?.let { InfoBlock("Taal / land", it) }
                    m.age?.let { InfoBlock("Leeftijd", it) }
                    // added is treated as Unix seconds and multiplied by 1000 for Date. Zero or
                    // negative values count as absent, and the date is written out in Dutch long
                    // form.
                    m.added?.takeIf { it > 0 }?.let {
                        val d = SimpleDateFormat("d MMMM yyyy", Locale.forLanguageTag("nl-NL"))
                            .format(Date(it * 1000))
                        InfoBlock("Toegevoegd", d)
                    }
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
        // Drawn after LoadView, so it also appears while loading or on error.
        BackOverlay(onBack)
    }
}

// ========================= Serie detail =========================

@Composable
fun ShowDetailScreen(id: String, onBack: () -> Unit, onPlay: (url: String, title: String) -> Unit) {
    // Same loading pattern as the movie screen, keyed by the show id.
    val st = rememberLoad(id) { Repo.showDetail(id) }
    // Int.MIN_VALUE means no season has been picked yet. rememberSaveable keeps the choice across
    // recreation and resets it when the id changes.
    var chosen by rememberSaveable(id) { mutableIntStateOf(Int.MIN_VALUE) }
    Box(Modifier.fillMaxSize().background(Lux.black)) {
        LoadView(st) { s ->
            val seasonKeys = s.seasons.keys.toList()
            // A chosen value not among the keys (the sentinel, or a season that no longer exists)
            // falls back to the first key in map order, or to 0 when there are no seasons. For
            // example, keys [1, 2] with no choice select season 1.
            val season = if (chosen in seasonKeys) chosen else seasonKeys.firstOrNull() ?: 0
            val title = s.name.displayTitle()
            LazyColumn(Modifier.fillMaxSize()) {
                item(key = "header") {
                    DetailHeader(
                        backdrop = s.backdrop,
                        poster = s.cover,
                        title = title,
                        meta = listOfNotNull(
                            s.year,
                            seasonKeys.size.takeIf { it > 0 }?.let { "$it seizoen${if (it == 1) "" else "en"}" },
                            ratingText(s.rating),
                        ),
                    )
                    Column(Modifier.widthIn(max = 820.dp).padding(horizontal = 40.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        val fav = Repo.isFavorite(ContentType.SERIES, s.id)
                        val toggleFav = remember(s) {
                            {
                                Repo.toggleFavorite(
                                    ContentType.SERIES,
                                    Tile(s.id, s.name, s.cover, s.rating)
                                )
                                Unit
                            }
                        }
                        FavoriteButton(fav, toggleFav)
                        s.trailer?.let { TrailerButton(it) }
                        s.genre?.let { Text(it, color = Lux.textMuted, style = MaterialTheme.typography.labelLarge) }
                        // Unlike the movie screen, the series plot is capped at six lines so the
                        // episode list starts sooner.
                        s.plot?.let { Text(it, color = Lux.text, style = MaterialTheme.typography.bodyLarge, maxLines = 6, overflow = TextOverflow.Ellipsis) }
                        s.cast?.let { InfoBlock("Cast", it) }
                    }
                }
                // Without seasons, a placeholder message replaces both the season selector and the
                // episode rows.
                if (seasonKeys.isEmpty()) {
                    item(key = "empty") {
                        Box(Modifier.fillMaxSize().padding(40.dp), contentAlignment = Alignment.Center) {
                            Text("Nog geen afleveringen beschikbaar.", color = Lux.textMuted)
                        }
                    }
                } else {
                    item(key = "seasons") {
                        Text(
                            "Afleveringen",
                            color = Lux.text,
                            style = MaterialTheme.typography.titleLarge,
                            modifier = Modifier.padding(start = 40.dp, top = 16.dp, bottom = 8.dp),
                        )
                        ArrowRow(
                            contentPadding = PaddingValues(horizontal = 40.dp),
                            spacing = 8.dp,
                        ) {
                            // Tapping a season only writes chosen. The recomposition then
                            // recomputes season and swaps the episode items below.
                            items(seasonKeys) { sn ->
                                Button(onClick = { chosen = sn }) {
                                    Text("Seizoen $sn")
                                }
                            }
                        }
                    }
                    // Episode rows come from the selected season and are keyed by episode id for
                    // stable list items. orEmpty covers the 0 fallback when that key is missing.
                    val episodes = s.seasons[season].orEmpty()
                    items(episodes.size, { episodes[it].id }) { EpisodeRow(episodes, season, s, onPlay, title)(this, it) }
                    // The bottom spacer keeps the last episode clear of the screen edge.
                    item(key = "bottom") { Spacer(Modifier.height(24.dp)) }
                }
            }
        }
        BackOverlay(onBack)
    }
}
