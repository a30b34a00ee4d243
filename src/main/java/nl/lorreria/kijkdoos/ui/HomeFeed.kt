/*
 * Supplies home-feed helpers: an error-swallowing wrapper for suspend calls, a picker that turns
 * the full category list into at most eight keyword shortcuts, and a formatter that turns raw
 * category names into row titles.
 */
package nl.lorreria.kijkdoos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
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
import java.util.LinkedHashMap
import java.util.Locale
import java.util.SortedMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import nl.lorreria.kijkdoos.data.Category
import nl.lorreria.kijkdoos.data.ContentType
import nl.lorreria.kijkdoos.data.EpgEntry
import nl.lorreria.kijkdoos.data.MovieDetail
import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.ShowDetail
import nl.lorreria.kijkdoos.data.Tile
import nl.lorreria.kijkdoos.data.VideoQuality
import nl.lorreria.kijkdoos.data.WatchEntry
import nl.lorreria.kijkdoos.data.categoryRank
import nl.lorreria.kijkdoos.data.isAdultCategory
import nl.lorreria.kijkdoos.data.isUnwantedForNewest
import nl.lorreria.kijkdoos.data.nowAndNext
import nl.lorreria.kijkdoos.data.videoQuality
import nl.lorreria.kijkdoos.ui.theme.Lux

private val RowPadding = PaddingValues(horizontal = 28.dp)

/** Runs [block] and swallows any error except cancellation, returning null when it fails. */
private suspend fun <T> safely(block: suspend () -> T): T? = try {
    block()
} catch (e: CancellationException) {
    // Cancellation is rethrown so a cancelled coroutine stops instead of ending up as a null
    // result.
    throw e
} catch (e: Exception) {
    System.err.println("DBG safely: $e")
    null
}

private val featuredKeywords = listOf(
    "NETFLIX", "DISNEY", "AMAZON", "PRIME", "HBO",
    "APPLE", "VIDEOLAND", "SKYSHOWTIME", "BIOSCOOP", "KIDS"
)

private fun featuredCategories(all: List<Category>): List<Category> {
    // Only allowed content: never pick an adult category as a home-feed shortcut.
    val safe = all.filter {
        // A category must pass all three checks, and its categoryRank must be exactly zero.
        categoryRank(it.name) == 0 &&
            !isAdultCategory(it.name) &&
            !isUnwantedForNewest(it.name)
    }
    val picked = LinkedHashMap<String, Category>()
    for (k in featuredKeywords) {
        // One category per keyword, never one that is already picked for an earlier keyword.
        val cand = safe.filter {
            it.name.uppercase().contains(k) && it.id !in picked.values.map { c -> c.id }
        }
            // Shortest name first, then names that start with the keyword, then alphabetical.
            .sortedWith(
            compareBy<Category>(
                { it.name.length },
                { !it.name.substringAfter('|').trim().uppercase().startsWith(k) },
                { it.name }
            )
        )
            .firstOrNull()
            ?: continue
        // Keying by keyword in a LinkedHashMap makes the returned list follow featuredKeywords
        // order, not the input order.
        picked[k] = cand
        // There are ten keywords, so the later ones are skipped once eight categories are found.
        if (picked.size >= 8) break
    }
    return picked.values.toList()
}

/** Row title like "NETFLIX" -> "Netflix", "SKYSHOWTIME" -> "SkyShowtime". */
private fun rowTitle(s: String): String = s.substringAfter('|').trim().lowercase()
    .split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ") { w ->
        val sky = w.startsWith("sky") && w.length > 3
        // Example: "NL| SKYSHOWTIME 4K" gives "SkyShowtime 4K". The digit rule is checked first,
        // so "sky1" becomes "SKY1", not "Sky1".
        when {
            w.matches(Regex("[a-z]*[0-9]+[a-z0-9]*")) -> w.uppercase() // h265, 4k
            sky -> "Sky" + w.substring(3).replaceFirstChar { it.uppercase() }
            else -> w.replaceFirstChar { it.uppercase() }
        }
    }

/*
 * Draws a section header row: a title that fills the spare width and, only when a callback is
 * given, a clickable "Alles" link with an arrow. One interaction source is shared by the link's
 * hoverable modifier and a hover-state reader, so pointer hover drives the link's background tint.
 */
/**
 * Leaving onMore at its null default gives a header with the title alone.
 */
@Composable
internal fun SectionHeader(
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

/*
 * Builds two horizontal rows for the home feed, one of poster tiles that open a tile and one of
 * continue-watching cards that resume an entry, both laid out through ArrowRow with shared
 * RowPadding and 16 dp spacing.
 */
@Composable
private fun PosterRow(
    type: ContentType,
    items: List<Tile>,
    onOpen: (Tile) -> Unit,
) {
    // Drop tiles with a repeated id; the row keys its items by Tile.id.
    val unique = remember(items) { items.distinctBy { it.id } }
    ArrowRow(
        contentPadding = RowPadding,
        spacing = 16.dp,
    ) {
        posterItems(unique, onOpen, type)
    }
}

@Composable
private fun ContinueRow(entries: List<WatchEntry>, onResume: (WatchEntry) -> Unit) {
    ArrowRow(
        contentPadding = RowPadding,
        spacing = 16.dp,
    ) {
        // Each card is keyed by its entry's key, so the card follows that entry when the list
        // reorders.
        continueItems(entries, onResume)
    }
}

/*
 * Renders a fixed-width clickable channel card. The channel's guide loads asynchronously and is
 * reduced to the title airing now, which appears as a muted line under the name.
 */
// Draws one channel tile with its logo, channel name and the programme on air now.
@Composable
private fun ChannelCard(ch: Tile, onClick: () -> Unit) {
    // Loads the channel's guide only when it has an EPG id.
    val epg by produceState(emptyList<EpgEntry>(), ch.id) {
        // When epgId is null the state keeps its empty initial list, so no title line appears. The
        // load restarts whenever ch.id changes.
        if (ch.epgId != null) value = Repo.epg(ch.id)
    }
    // Keyed only on epg, so the clock is read once per loaded guide, and the title does not move
    // on by itself as programmes end.
    val nowTitle = remember(epg) {
        // The time is passed in whole seconds since the epoch, and the first item of the returned
        // pair is used.
        nowAndNext(epg, System.currentTimeMillis() / 1000).first?.title
    }
    // One source feeds both clickable and hoverCard, so interacting anywhere on the column drives
    // the card's effect. indication = null removes the default press highlight.
    val interaction = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(12.dp)
    Column(modifier = Modifier.width(210.dp).clickable(interactionSource = interaction, indication = null, onClick = onClick)) {
        // At the column's 210 dp width, the 16:9 ratio makes this box about 118 dp tall.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .hoverCard(interaction, shape)
                .clip(shape)
                .background(Lux.card),
            contentAlignment = Alignment.Center,
        ) {
            // The logo is fitted, not cropped; a blank image URL counts as no image.
            AsyncImage(model = ch.image?.takeIf { it.isNotBlank() }, contentDescription = ch.name,
                modifier = Modifier.fillMaxSize().padding(16.dp), contentScale = ContentScale.Fit)
            // Quality badge in the top-right corner.
            ChannelQualityBadge(ch.name, Modifier.align(Alignment.TopEnd).padding(8.dp))
        }
        // The label shows channelName of the name, while the badge gets the raw name.
        Text(channelName(ch.name), style = MaterialTheme.typography.bodySmall, color = Lux.text,
             maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp))
        // The card keeps a single text line when nothing is on air.
        if (nowTitle != null) {
            Text(nowTitle, style = MaterialTheme.typography.labelSmall, color = Lux.textMuted,
                 maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/*
 * Builds one row of channel tiles, filtering the list once per change and passing it, a key prefix
 * and the click handler into the ArrowRow content.
 */
// Horizontal row of channel cards, de-duplicated by tile id.
@Composable
private fun ChannelCardRow(
    channels: List<Tile>,
    keyPrefix: String,
    onClick: (Tile) -> Unit,
) {
    // De-dup by tile id; recomputed only when the channel list changes.
    val unique = remember(channels) { channels.distinctBy { it.id } }
    ArrowRow(contentPadding = RowPadding, spacing = 16.dp) {
        // Runs in the ArrowRow content scope, so channelItems adds the items to it.
        channelItems(unique, keyPrefix, onClick)
    }
}

/*
 * Renders the large banner that opens the home feed for one featured tile. When the tile changes,
 * it loads a movie or show detail in the background. Until that arrives, it draws from the tile's
 * own image, name and rating. The backdrop, gradient layers and text column are stacked in one
 * box. The play button either starts a movie through Repo or falls back to the info callback.
 */
// The Hero banner: a backdrop with gradients, the title, a meta line, the plot and the action buttons.
@Composable
private fun Hero(
    type: ContentType,
    tile: Tile,
    onPlay: (String, String) -> Unit,
    onInfo: () -> Unit,
) {
    // The state starts at null and restarts only when tile.id changes. The first frame is always
    // drawn from tile data alone, and it is redrawn once the detail loads.
    val detail by produceState<Any?>(null, tile.id) {
        value = safely { if (type == ContentType.MOVIES) Repo.movieDetail(tile.id) else Repo.showDetail(tile.id) }
    }
    // Because detail is typed Any?, at most one of these two casts succeeds. A null or unexpected
    // result leaves both null, so every field falls back to the tile.
    val movie = detail as? MovieDetail
    val show = detail as? ShowDetail
    // The image is picked by the first non-null value: a wide backdrop first, then the movie
    // poster or show cover, and the tile image last.
    val backdrop = movie?.backdrop ?: show?.backdrop ?: movie?.poster ?: show?.cover ?: tile.image
    val plot = movie?.plot ?: show?.plot
    val year = movie?.year ?: show?.year
    val genre = movie?.genre ?: show?.genre
    val rating = movie?.rating ?: show?.rating ?: tile.rating
    // Blank parts are dropped before joining. For example, year "2021", genre null and rating
    // "7.46" give "2021   ·   ★ 7.5". A rating of "0" or "n/a" is left out.
    val meta = listOfNotNull(
        year,
        genre,
        rating?.toDoubleOrNull()?.takeIf { it > 0 }?.let { "★ %.1f".format(it) },
    ).joinToString("   ·   ")

    // Children are drawn in order, so the two gradients lie over the image and the text column
    // sits on top of them all.
    Box(Modifier.fillMaxWidth().height(520.dp)) {
        AsyncImage(
            model = backdropLarge(backdrop),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            alignment = Alignment.TopCenter,
        )
        // links donker (voor de tekst), rechts open (de film)
        Box(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(0f to Color(0xCC0A0A0B), 0.55f to Color.Transparent)
            )
        )
        // boven donker, in het midden open, onder naar zwart
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0f to Color(0x4D000000), 0.30f to Color.Transparent,
                    0.60f to Color(0x660A0A0B), 0.88f to Color(0xF20A0A0B),
                    1f to Lux.black,
                )
            )
        )
        // The text is pinned to the bottom-left, where both gradients are darkest, and capped at
        // 720dp so wide screens keep readable lines.
        Column(
            Modifier.align(Alignment.BottomStart).widthIn(max = 720.dp)
                .padding(horizontal = 28.dp, vertical = 24.dp),
        ) {
            Text(
                if (type == ContentType.MOVIES) "NIEUWE FILM" else "NIEUWE SERIE",
                color = Lux.gold, letterSpacing = 3.sp,
                style = MaterialTheme.typography.labelMedium,
            )
            // This uses the same detail-then-tile fallback as the image, so a title shows before
            // the detail loads.
            val heroTitle = movie?.name ?: show?.name ?: tile.name
            Text(
                cleanTitle(heroTitle),
                modifier = Modifier.padding(top = 4.dp), color = Lux.text,
                style = MaterialTheme.typography.displaySmall,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // The meta line is hidden when none of year, genre or a positive rating is known.
            if (meta.isNotEmpty()) Text(
                meta,
                modifier = Modifier.padding(top = 6.dp), color = Lux.textMuted,
                style = MaterialTheme.typography.labelLarge,
            )
            plot?.let {
                Text(
                    it,
                    modifier = Modifier.padding(top = 8.dp), color = Lux.textMuted,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 3, overflow = TextOverflow.Ellipsis,
                )
            }
            Row(Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // A movie can only be played once its MovieDetail has loaded. For shows the button
                // is always enabled, and with movie null a click opens the info view instead.
                val playEnabled = type != ContentType.MOVIES || movie != null
                Button(
                    onClick = {
                        if (movie != null) {
                            // The now-playing entry is recorded before onPlay is called, so the
                            // player is handed the same URL that was saved.
                            val url = Repo.movieUrl(movie.id, movie.ext)
                            Repo.nowPlaying = WatchEntry.forMovie(movie, url)
                            onPlay(url, cleanTitle(movie.name))
                        } else onInfo()
                    },
                    enabled = playEnabled,
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                ) { PlayLabel(type) }
                OutlinedButton(
                    onClick = onInfo,
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                ) { Text("Meer info") }
            }
        }
    }
}

/*
 * Renders a tappable category entry for the home feed, with the category's trimmed name, an
 * optional video-quality badge, a trailing arrow and a divider inset to match the row padding.
 */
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
            color = Lux.text,
            modifier = Modifier.weight(1f, fill = false),
        )
        // The badge defaults to null, so it appears only when a caller passes a quality.
        if (badge != null) QualityBadge(badge, Modifier.padding(start = 10.dp))
        Spacer(Modifier.weight(1f))
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = Lux.textMuted)
    }
    // The divider is emitted after the Row rather than inside it, so the parent layout decides
    // where it goes.
    HorizontalDivider(Modifier.padding(horizontal = 28.dp), color = Lux.line)
}

/*
 * Renders one category row of the home feed. Cached tiles appear at once, while a fresh fetch
 * still runs. The row shows a spinner until the first result, hides itself if the result is empty,
 * and otherwise hands at most 30 tiles to PosterRow.
 */
// Category row: loads a category's tiles, shows a header and either a spinner or a poster row.
@Composable
private fun CategoryFeedRow(
    type: ContentType,
    c: Category,
    onOpenCategory: (Category) -> Unit,
    onOpen: (Tile) -> Unit,
    cache: HomeUiState? = null,
) {
    // The key is the type's name and the category id joined by a slash, the same key used when
    // writing back after a load.
    val cached = cache?.tiles?.get(type.name + "/" + c.id)
    // On a cache hit the initial value is non-null, so no spinner shows. The producer restarts
    // only when c.id changes.
    val items by produceState<List<Tile>?>(initialValue = cached, c.id) {
        val loaded = safely { Repo.tiles(type, c.id) } ?: emptyList()
        // Only non-empty lists are stored, so an empty or null result never overwrites earlier
        // cached tiles.
        if (loaded.isNotEmpty()) cache?.tiles?.put(type.name + "/" + c.id, loaded)
        value = loaded
    }
    // Null means still loading. Only a finished empty list hides the row, header included.
    if (items != null && items.orEmpty().isEmpty()) return   // empty category -> render nothing
    Column {
        SectionHeader(rowTitle(c.name)) { onOpenCategory(c) }
        val list = items
        if (list == null) {
            Box(
                Modifier.fillMaxWidth().height(250.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = Lux.gold,
                    strokeWidth = 2.dp,
                )
            }
        } else {
            // At most the first 30 tiles are passed on.
            PosterRow(type, list.take(30), onOpen)
        }
    }
}

/*
 * Renders a home-feed row of 4K titles for one content type. Tiles load asynchronously, and a
 * shared cache lets a revisit show them at once. The row has a header that opens the UHD category,
 * then a spinner until the first load ends, then a poster row; an empty result removes the row.
 */

/**
 * SERIES gives "4K-series"; every other type gets "4K-films".
 */
fun uhdTitle(type: ContentType) = if (type == ContentType.SERIES) "4K-series" else "4K-films"

/** UHD/4K titles of the given type shown as a row; the row is left out once the load comes back empty. */

@Composable
private fun UhdTitlesRow(
    type: ContentType,
    onOpenCategory: (Category) -> Unit,
    onOpen: (Tile) -> Unit,
    cache: HomeUiState? = null,
) {
    // Seeded from (and stored into) the feed cache.
    val cacheKey = type.name + "/uhd"
    val cached = cache?.tiles?.get(cacheKey)
    // State starts at the cached list, or null when nothing is cached, and the load restarts when
    // type changes; null alone means still loading.
    val items by produceState(cached, type) {
        // A null result becomes an empty list.
        val uhd = safely { uhdTitleTiles(type) }.orEmpty()
        // Only non-empty results are stored, so an empty load keeps any earlier cached tiles.
        if (uhd.isNotEmpty()) cache?.tiles?.put(cacheKey, uhd)
        value = uhd
    }
    // An empty or failed fetch -> no row at all.
    val loaded = items
    if (loaded != null && loaded.isEmpty()) return

    // The header's "view all" opens the UHD category.
    val title = uhdTitle(type)
    Column {
        SectionHeader(title) { onOpenCategory(Category(Repo.UHD_CATEGORY, title)) }
        if (loaded == null) {
            // Spinner while the first load runs.
            Box(Modifier.fillMaxWidth().height(250.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Lux.gold, strokeWidth = 2.dp, modifier = Modifier.size(28.dp))
            }
        } else PosterRow(type, loaded, onOpen)
    }
}

/*
 * Renders a filter bar that switches the home feed between all streams and UHD-only streams, and
 * decides for each tile whether its channel counts as UHD. The bar keeps no state of its own: the
 * caller passes uhdOnly and must store the value sent to onChange, or the chips never change.
 * isUhdChannel reads the quality from the tile name and treats a null result as not UHD.
 */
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

/*
 * Builds the home feed for one content type and shows it in a LazyColumn. It loads archive
 * channels, UHD channels, categories and the newest titles. Each of these starts from the optional
 * cache, and fresh results are written back into that same cache. From these it derives a
 * filtered, sorted category list, featured categories, empty-UHD flags, favorites and
 * continue-watching, and hands them all to homeFeedContent. Until the user scrolls, the list jumps
 * back to the top whenever one of the strips becomes filled.
 */
@Composable
fun HomeFeed(
    type: ContentType,
    listState: LazyListState,
    query: String,
    onQueryChange: (String) -> Unit,
    onOpenCategory: (Category) -> Unit,
    onOpenTile: (Tile) -> Unit,
    onPlay: (title: String, streamId: String) -> Unit,
    // Speelt een kanaal af binnen de hele lijst.
    onPlayChannel: (tileList: List<Tile>, selected: Tile) -> Unit,
    // Opent de kanaal-gids voor een tegel.
    onOpenGuide: (Tile) -> Unit,
    // Vooraf geladen feed-data (zie HomeUiState): dient als beginwaarde en wordt
    // met de vers geladen data bijgewerkt.
    cache: HomeUiState? = null,
) {
    // Archief-kanalen (leeg op andere tabbladen).
    val archiveChannels = produceState<List<Tile>>(emptyList(), type) {
        // Only Live loads archive channels, and a failed load becomes an empty list; because the
        // state is keyed on type, switching tabs restarts the load.
        if (type == ContentType.LIVE) value = safely { Repo.archiveChannels() } ?: emptyList()
    }
    // UHD-only-filter, alleen op Live; beginwaarde uit Repo.liveUhdOnly.
    val uhdOnly = remember { mutableStateOf(type == ContentType.LIVE && Repo.liveUhdOnly) }
    // The same key is used both to read the initial UHD list from the cache and to store the fresh
    // one.
    val uhdKey = "LIVE/uhd"
    // The key pairs the type with the filter flag, so toggling the filter reloads the list; the
    // cached list is only used as the initial value while the filter is on.
    val uhdLoad = rememberLoad(type to uhdOnly.value, if (uhdOnly.value) cache?.tiles?.get(uhdKey) else null) {
        if (type == ContentType.LIVE && uhdOnly.value) Repo.uhdChannels() else emptyList()
    }
    // Loading or failed states give null here, and later steps treat null like an empty list.
    val uhdChannels = (uhdLoad.state as? Load.Ok)?.value
    // Geheugen-laag bijwerken met de verse uhd-lijst (alleen wanneer het filter aan staat
    // en de lijst niet leeg is).
    if (uhdOnly.value && !uhdChannels.isNullOrEmpty()) cache?.tiles?.put(uhdKey, uhdChannels)
    // Verzamelen per kwaliteit, hoogste eerst.
    val uhdByLevel: SortedMap<VideoQuality, List<Tile>> = remember(uhdChannels) {
        (uhdChannels ?: emptyList()).groupBy { videoQuality(it.name)!! }
            .toSortedMap(Comparator { a, b -> compareValues(b, a) })
    }
    // Categorieën: de voorgeladen cache als beginwaarde; de vers geladen lijst werkt de cache bij.
    val categoriesLoad = rememberLoad(
        type,
        initial = cache?.categories?.get(type),
    ) { Repo.categories(type) }
    (categoriesLoad.state as? Load.Ok)?.value?.let { cache?.categories?.put(type, it) }
    // Nieuwste titels per content-type; op LIVE leeg. Een mislukte ophaal wordt een lege lijst.
    val newestInitial = cache?.newest?.get(type) ?: emptyList()
    // The cached list is shown at once, and the fresh result replaces it when the load finishes.
    val newest = produceState(initialValue = newestInitial, type) {
        val result = if (type == ContentType.LIVE) emptyList<Tile>()
        else safely { Repo.newest(type) } ?: emptyList()
        // Empty results are cached as well, so Live and failed loads store an empty list for their
        // type.
        cache?.newest?.put(type, result)
        value = result
    }
    // Of de lijst nog niet door de gebruiker is gescrold; bij de eerste scroll wordt dit false.
    val untouched = remember {
        // This is read once, at first composition, so a restored list that does not start at the
        // top counts as already touched.
        mutableStateOf(listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0)
    }
    LaunchedEffect(Unit) {
        // first suspends until isScrollInProgress turns true for the first time, then finishes, so
        // this effect flips the flag only once.
        snapshotFlow { listState.isScrollInProgress }.first { it }
        untouched.value = false
    }
    // Zolang er niet gescrold is: terug naar boven zodra een van de strips gevuld raakt.
    LaunchedEffect(newest.value.isNotEmpty(), archiveChannels.value.isNotEmpty(), uhdByLevel.isNotEmpty()) {
        // The keys are booleans, so the effect runs again only when a strip switches between empty
        // and filled; for example, newest going from 0 to 12 items triggers one scroll to the top.
        if (untouched.value &&
            (newest.value.isNotEmpty() || archiveChannels.value.isNotEmpty() ||
                uhdByLevel.isNotEmpty())
        ) listState.scrollToItem(0)
    }

    // While categories are still loading or have failed, the list is empty, so no categories are
    // shown yet.
    val categories = (categoriesLoad.state as? Load.Ok)?.value ?: emptyList()
    // Op Live met UHD-only: alleen UHD-categorieën tonen.
    val uhdFilter = type == ContentType.LIVE && uhdOnly.value
    val showAdult = Repo.showAdult
    // Dubbele categorie-ids eerst verwijderen, dan filteren en sorteren.
    val visibleCategories = remember(categories, query, showAdult, uhdFilter) {
        // With query "sport" and the UHD filter on, only names that contain "sport" (ignoring
        // case) and have a UHD quality remain; they are then ordered by the three sort keys in
        // turn.
        categories
            .distinctBy { it.id }
            .filter { Repo.showAdult || !isAdultCategory(it.name) }
            .filter { query.isBlank() || it.name.contains(query, ignoreCase = true) }
            .filter { !uhdFilter || videoQuality(it.name)?.isUhd == true }
            .sortedWith(categoryOrder(uhdFilter))
    }
    // UHD-ingang (niet op Live), zichtbaar als de zoekterm leeg is of in de titel past.
    val uhdEntry = type != ContentType.LIVE && (query.isBlank() ||
        uhdTitle(type).contains(query.trim(), ignoreCase = true))

    // Uitgelichte categorieën (niet op Live), zonder dubbele ids.
    val featured: List<Category> = remember(categories) {
        // Live never shows featured categories.
        if (type == ContentType.LIVE) emptyList()
        else featuredCategories(categories).distinctBy { it.id }
    }

    // UHD-only, maar de geladen UHD-lijst is leeg.
    val noUhdChannels = uhdFilter && ((uhdLoad.state as? Load.Ok)?.value?.isEmpty() == true)
    // This requires a finished load and a blank query, so a slow load or a search with no hits is
    // not reported as a lack of UHD categories.
    val noUhdCategories = uhdFilter && categoriesLoad.state is Load.Ok && query.isBlank() && visibleCategories.isEmpty()
    // This is true only when both the UHD channel list and the UHD category list are empty.
    val noUhdAtAll = noUhdChannels && noUhdCategories

    // Only favorites and continue-watching entries of the current type are kept; both lists are
    // rebuilt on every recomposition.
    val favorites = Repo.favorites.filter { it.type == type }.map { it.toTile() }
    val continueList = Repo.continueWatching.filter { it.type == type }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(Lux.black),
        state = listState,
    ) {
        // Passing this list's scope lets homeFeedContent add its items straight into this
        // LazyColumn.
        homeFeedContent(
            type = type, continueList = continueList, favorites = favorites,
            uhdLoad = uhdLoad, uhdByLevel = uhdByLevel, featured = featured, noUhdAtAll = noUhdAtAll,
            categoriesLoad = categoriesLoad, uhdEntry = uhdEntry, noUhdCategories = noUhdCategories,
            visibleCategories = visibleCategories, newest = newest, onPlay = onPlay,
            onOpenTile = onOpenTile, uhdOnly = uhdOnly, onPlayChannel = onPlayChannel,
            archiveChannels = archiveChannels, onOpenGuide = onOpenGuide,
            onOpenCategory = onOpenCategory, cache = cache, uhdFilter = uhdFilter,
            query = query, onQueryChange = onQueryChange,
        )
    }
}

/*
 * Helpers for a Compose home feed that order categories and turn tiles and watch entries into
 * lazy-list cards with stable keys. Taps go back to the caller through the passed-in callbacks.
 * Resuming an entry records it in Repo before playback starts.
 */
// Test categories sink to the end, kids categories sink unless kids were asked for,
// and shorter names come first.
private fun featuredOrder(keyword: String): Comparator<Category> = compareBy(
    { if (it.name.uppercase(Locale.ROOT).contains("TEST")) 1 else 0 },
    { if (keyword != "KIDS" && it.name.uppercase(Locale.ROOT).contains("KIDS")) 1 else 0 },
    { it.name.trim().length },
)

/**
 * Only the first character is uppercased and the rest is left as is, so "films" becomes "Films";
 * an empty string comes back empty.
 */
private fun capitalizedWord(w: String): CharSequence = w.replaceFirstChar { it.uppercase() }

private fun LazyListScope.posterItems(
    unique: List<Tile>,
    onOpen: (Tile) -> Unit,
    type: ContentType,
) {
    // Lazy-list keys must be unique across the whole list, so tiles need to be deduplicated by id
    // before they reach this call.
    items(unique.size, { unique[it].id }, itemContent = PosterRowItem(unique, onOpen, type))
}

private fun LazyListScope.continueItems(
    entries: List<WatchEntry>,
    onResume: (WatchEntry) -> Unit,
) {
    val card = ContinueRowItem(entries, onResume)
    items(entries.size, { entries[it].key }) { with(card) { invoke(it) } }
}

private fun LazyListScope.channelItems(
    unique: List<Tile>,
    keyPrefix: String,
    onClick: (Tile) -> Unit,
) {
    // The prefix keeps keys distinct when the same channel id appears in more than one row of the
    // same list.
    items(unique, key = { "$keyPrefix-${it.id}" }) { ch ->
        ChannelCard(ch) { onClick(ch) }
    }
}

@Composable
private fun RowScope.PlayLabel(type: ContentType) {
    Icon(Icons.Default.PlayArrow, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    // Movies get "Afspelen"; every other content type gets "Bekijken".
    Text(if (type == ContentType.MOVIES) "Afspelen" else "Bekijken")
}

// Ranked categories first; with the UHD filter on, the best quality leads; then by name.
private fun categoryOrder(uhdFilter: Boolean): Comparator<Category> = compareBy(
    { categoryRank(it.name) },
    { if (uhdFilter) -(videoQuality(it.name)?.ordinal ?: 0) else 0 },
    { it.name.lowercase(Locale.ROOT) },
)

/**
 * The newest list must not be empty, because first() throws on an empty list.
 */
@Composable
private fun LazyItemScope.NewestHero(
    type: ContentType,
    onPlay: (String, String) -> Unit,
    onOpenTile: (Tile) -> Unit,
    newest: State<List<Tile>>,
) {
    Hero(
        type,
        newest.value.first(),
        onPlay,
        remember(onOpenTile, newest) { { onOpenTile(newest.value.first()) } }
    )
}

private fun resumeEntry(onPlay: (String, String) -> Unit, e: WatchEntry) {
    // Now-playing is set before onPlay runs, so the player already sees this entry when it starts.
    Repo.nowPlaying = e
    onPlay(e.url, e.title)
}

/*
 * Bodies of three lazy-list items of the home feed: a continue-watching row, a quality filter bar
 * and a row of recent channels. Each callback is remembered, so recomposition reuses the same lambda
 * while its keys stay unchanged.
 */
/** Home-feed rails: continue watching, the quality filter and the recently watched channels. */
@Composable
private fun LazyItemScope.continueItem(continueList: List<WatchEntry>, onPlay: (String, String) -> Unit) {
        Column {
            SectionHeader("Verder kijken")
            // Before onPlay is called, resumeEntry records the entry as now playing;
            // the lambda is rebuilt only when onPlay changes.
            ContinueRow(
                continueList,
                remember(onPlay) {
                    { e: WatchEntry -> resumeEntry(onPlay, e) }
                },
            )
        }
}

@Composable
private fun LazyItemScope.qualityItem(uhdOnly: MutableState<Boolean>) {
        // This remember has no keys, so the lambda keeps the uhdOnly state object passed on first
        // composition.
        QualityFilterBar(
            uhdOnly.value,
            remember {
                { it: Boolean ->
                    // Keep the local filter and the repository setting in step.
                    uhdOnly.value = it
                    Repo.liveUhdOnly = it
                }
            },
        )
}

@Composable
private fun LazyItemScope.recentChannelsItem(recent: List<Tile>, onPlayChannel: (List<Tile>, Tile) -> Unit) {
        Column {
            SectionHeader("Recent bekeken")
            // Keyed on recent as well, so a click passes the current list together with the chosen
            // tile.
            ChannelCardRow(
                recent,
                "r",
                remember(onPlayChannel, recent) {
                    { ch: Tile -> onPlayChannel(recent, ch) }
                },
            )
        }
}

/*
 * Builds two private home-feed rows; each stacks a SectionHeader above a ChannelCardRow and
 * forwards a tapped tile to a caller-supplied callback, keeping navigation and playback outside
 * these composables.
 */
/**
 * Archive row: a section header above a row of channel cards. Tapping a card opens
 * that channel's guide.
 */
@Composable
private fun LazyItemScope.ArchiveRow(
    archive: List<Tile>,
    onOpenGuide: (Tile) -> Unit,
) {
    Column {
        SectionHeader("Terugkijken · tv-gids")
        // Only the tapped tile reaches the callback, not the archive list.
        ChannelCardRow(archive, "a") { ch -> onOpenGuide(ch) }
    }
}

/**
 * "Favoriete zenders" row: a section header above the favourite channel cards. Tapping
 * plays the favourite within the list of favourites.
 */
@Composable
private fun LazyItemScope.FavoriteChannelsRow(
    favoriteChannels: List<Tile>,
    onPlayChannel: (channels: List<Tile>, start: Tile) -> Unit,
) {
    Column {
        SectionHeader("Favoriete zenders")
        // The rendered list itself is passed, so the start tile is always one of its elements.
        ChannelCardRow(favoriteChannels, "f") { ch -> onPlayChannel(favoriteChannels, ch) }
    }
}

/*
 * Holds private building blocks for a home feed screen: an error panel with a retry button, a
 * message for when the UHD-only filter leaves nothing to show, and a helper that forwards a
 * channel tap. The two composables read their inputs and only render, except that the no-UHD
 * button writes the shared `uhdOnly` state and sets `Repo.liveUhdOnly`.
 */
/**
 * Shows the error's message and a retry button whose click handler is `uhdLoad.retry` itself, so a
 * tap calls whatever retry action that holder exposes.
 */
@Composable
private fun ErrorState(load: Load.Err, uhdLoad: LoadHolder<*>) {
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(load.message, color = MaterialTheme.colorScheme.error)
        Button(
            onClick = uhdLoad.retry,
            modifier = Modifier.padding(top = 12.dp).pointerHoverIcon(PointerIcon.Hand),
        ) { Text("Opnieuw proberen") }
    }
}

/**
 * Being a `LazyItemScope` extension, this can only be called inside a lazy list item.
 */
@Composable
private fun LazyItemScope.NoUhdMessage(noUhdAtAll: Boolean, uhdOnly: MutableState<Boolean>) {
    // When `noUhdAtAll` is true, it shows a title, an explanation and a button to drop the filter;
    // otherwise it shows only one muted line.
    if (noUhdAtAll) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 28.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Nog niets in 4K of hoger", color = Lux.text, style = MaterialTheme.typography.titleMedium)
            Text(
                "Je aanbieder heeft nu geen Nederlandse zenders en geen zendercategorieën in 4K of hoger.",
                color = Lux.textMuted, modifier = Modifier.padding(top = 6.dp),
            )
            // Turns the UHD-only filter off both locally and in the repository
            OutlinedButton(
                onClick = remember { { uhdOnly.value = false; Repo.liveUhdOnly = false } },
                modifier = Modifier.padding(top = 14.dp).pointerHoverIcon(PointerIcon.Hand),
            ) { Text("Toon alle beschikbare zenders") }
        }
    } else {
        Text("Geen Nederlandse zenders in 4K of hoger gevonden",
            color = Lux.textMuted, modifier = Modifier.padding(horizontal = 28.dp, vertical = 14.dp))
    }
}

/**
 * The caller must pass a non-null `list`, because `!!` throws before `onPlayChannel` runs if it is
 * null.
 */
private fun onChannelClick(list: List<Tile>?, ch: Tile, onPlayChannel: (List<Tile>, Tile) -> Unit) =
    onPlayChannel(list!!, ch)

/*
 * Bodies of three lazy-list items for a home feed of one content type: a row of channel cards for one
 * video quality tier, a favorites poster row and a newest-additions poster row. Each item is a
 * Column with a SectionHeader above its row, and taps go to the caller's callbacks.
 */
// Lazy-list items for the quality channel section, the favorites section and the
// newest-additions section of the home feed.
@Composable
private fun LazyItemScope.uhdLevelItem(
    quality: VideoQuality,
    onOpenCategory: (Category) -> Unit,
    channels: List<Tile>,
    onPlayChannel: (List<Tile>, Tile) -> Unit,
) {
        Column {
            val title = "Nederlandse ${quality.label}-zenders"
            // The remembered callback keeps its identity until onOpenCategory, quality or title
            // changes; on tap it opens a Category built from Repo.uhdCategory(quality) and named
            // with the header title.
            SectionHeader(
                title,
                onMore =
                    remember(onOpenCategory, quality, title) {
                        { onOpenCategory(Category(Repo.uhdCategory(quality), title)) }
                    },
            )
            // The key prefix joins "u" with the enum name of quality. Clicks pass the whole
            // channel list plus the tapped tile.
            ChannelCardRow(
                channels,
                keyPrefix = "u${quality.name}",
                onClick =
                    remember(onPlayChannel, channels) {
                        { ch -> onPlayChannel(channels, ch) }
                    },
            )
        }
}

@Composable
private fun LazyItemScope.liveFavoritesItem(type: ContentType, favorites: List<Tile>, onOpenTile: (Tile) -> Unit) {
        Column {
            SectionHeader("Mijn favorieten")
            PosterRow(type, favorites, onOpenTile)
        }
}

@Composable
private fun LazyItemScope.newestItem(type: ContentType, onOpenTile: (Tile) -> Unit, newest: State<List<Tile>>) {
        Column {
            SectionHeader("Nieuw toegevoegd")
            // Reading newest.value inside this item's content ties the item to that State, so new
            // additions recompose this row.
            PosterRow(type, newest.value, onOpenTile)
        }
}

/*
 * Supplies the bodies and keys for items of a lazy category list: a row of UHD titles, a section
 * header with a search field, an error message with a retry button, and a synthetic 4K category
 * entry. The caller puts each body inside a lazy list item. The "row-" and "cat-" key prefixes
 * keep a category row and a category entry that share an id from getting the same key.
 */

@Composable
private fun LazyItemScope.UhdTitlesItem(
    type: ContentType,
    onOpenCategory: (Category) -> Unit,
    onOpenTile: (Tile) -> Unit,
    cache: HomeUiState?,
) {
    // Passes every argument on unchanged.
    UhdTitlesRow(type, onOpenCategory, onOpenTile, cache)
}

/** Key of a category row in the list. */
private fun rowKey(category: Category): Any = "row-" + category.id

/** Section header with the search field for the category list. */
@Composable
private fun LazyItemScope.CategorySearchItem(
    uhdFilter: Boolean,
    type: ContentType,
    query: String,
    onQueryChange: (String) -> Unit,
) {
    Column {
        // The UHD filter takes precedence over the content type, so uhdFilter true with LIVE still
        // shows the 4K header.
        SectionHeader(
            if (uhdFilter) "Zendercategorie\u00ebn in 4K en hoger"
            else if (type == ContentType.LIVE) "Alle zendercategorie\u00ebn" else "Alle categorie\u00ebn"
        )
        // The search field never grows wider than 640dp, even when the list is wider.
        SearchField(query, onQueryChange, "Zoek categorie", Modifier.widthIn(max = 640.dp))
    }
}

/** Error message of the category load with a retry button. */
@Composable
private fun LazyItemScope.CategoriesErrorItem(s: Load<*>, categoriesLoad: LoadHolder<*>) {
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The cast throws if s is not Load.Err, so the caller must add this item only when the
        // load has failed.
        Text((s as Load.Err).message, color = MaterialTheme.colorScheme.error)
        // The button's onClick is the holder's retry function itself, so categoriesLoad.retry must
        // be a function with no arguments.
        Button(
            categoriesLoad.retry,
            Modifier.padding(top = 12.dp).pointerHoverIcon(PointerIcon.Hand)
        ) {
            Text("Opnieuw")
        }
    }
}

/** Entry that opens all titles in 4K and higher. */
@Composable
private fun LazyItemScope.UhdCategoryItem(type: ContentType, onOpenCategory: (Category) -> Unit) {
    // The entry always uses the fixed id Repo.UHD_CATEGORY, so categoryKey gives it the key "cat-uhd".
    val entry = Category(Repo.UHD_CATEGORY, uhdTitle(type))
    // The click lambda is rebuilt only when onOpenCategory or entry changes, compared with equals,
    // so CategoryRow receives the same handler on each recomposition.
    CategoryRow(entry, VideoQuality.UHD_4K, remember(onOpenCategory, entry) { { onOpenCategory(entry) } })
}

/** Key of a category entry in the list. */
private fun categoryKey(category: Category): Any = "cat-" + category.id

/*
 * Builds the rows of a lazy home-feed list for one content type from lists, load holders and state
 * values that the caller computes. The live branch filters recent, archive and favourite channels
 * through isUhdChannel while the UHD-only toggle is on, then adds UHD load status and per-quality
 * rows. Other types get hero, newest, UHD-shelf and featured rows instead. Both branches end with
 * the category section driven by categoriesLoad, then a bottom item. Every item key is a fixed
 * string or a Category key, so each key may appear only once in one pass.
 */
/** Spinner item while a list loads. */
@Composable
private fun loadingItem() = Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Lux.gold) }

/** Adds the home feed items for [type] to the list. */
private fun LazyListScope.homeFeedContent(
    type: ContentType,
    continueList: List<WatchEntry>,
    favorites: List<Tile>,
    uhdLoad: LoadHolder<List<Tile>>,
    uhdByLevel: SortedMap<VideoQuality, List<Tile>>,
    featured: List<Category>,
    noUhdAtAll: Boolean,
    categoriesLoad: LoadHolder<List<Category>>,
    uhdEntry: Boolean,
    noUhdCategories: Boolean,
    visibleCategories: List<Category>,
    newest: State<List<Tile>>,
    onPlay: (String, String) -> Unit,
    onOpenTile: (Tile) -> Unit,
    uhdOnly: MutableState<Boolean>,
    onPlayChannel: (List<Tile>, Tile) -> Unit,
    archiveChannels: State<List<Tile>>,
    onOpenGuide: (Tile) -> Unit,
    onOpenCategory: (Category) -> Unit,
    cache: HomeUiState?,
    uhdFilter: Boolean,
    query: String,
    onQueryChange: (String) -> Unit,
) {
    // Hero row (latest VOD/series) — not shown in LIVE mode, and only
    // when newest[type] is non-empty.
    if (type != ContentType.LIVE) {
        val tiles = newest.value
        // With one or more newest tiles the hero row is added; NewestHero gets the same state object
        // rather than this snapshot.
        if (tiles.isNotEmpty()) {
            item(key = "hero") { NewestHero(type, onPlay, onOpenTile, newest) }
        }
    }
    // Continue-watching row.
    if (continueList.isNotEmpty()) {
        item(key = "continue") { continueItem(continueList, onPlay) }
    }

    if (type == ContentType.LIVE) {
        // Quality selector, followed by the channel rows.
        item(key = "quality") { qualityItem(uhdOnly) }
        // Recently played channels.
        val recent = Repo.recentChannels.toList().let { all ->
            if (uhdOnly.value) all.filter { isUhdChannel(it) } else all
        }
        // recent is a list copy of Repo.recentChannels, reduced to UHD channels while the toggle
        // is on; an empty result drops the row.
        if (recent.isNotEmpty()) {
            item(key = "recent") { recentChannelsItem(recent, onPlayChannel) }
        }

        // Archive channels row; opens the guide.
        val archive = archiveChannels.value.let { all ->
            if (uhdOnly.value) all.filter { isUhdChannel(it) } else all
        }
        if (archive.isNotEmpty()) {
            item(key = "archive") { ArchiveRow(archive, onOpenGuide) }
        }

        // Favoriete zenders row — live-stream favourites only.
        val fav = if (uhdOnly.value)
            // Both live branches reuse the "fav" key, which is fine because only one branch runs
            // per pass.
            favorites.filter { isUhdChannel(it) } else favorites
        if (fav.isNotEmpty()) {
            item(key = "fav") { FavoriteChannelsRow(fav, onPlayChannel) }
        }

        // UHD-only mode: load status, then one row per quality level.
        if (uhdOnly.value) {
            // Loading and Err each add one status item, while Ok adds the "none" item only for an
            // empty value. The per-level rows below are added in every load state.
            when (val load = uhdLoad.state) {
                Load.Loading -> item(key = "uhd-loading") { loadingItem() }
                is Load.Err -> item(key = "uhd-error") { ErrorState(load, uhdLoad) }
                is Load.Ok -> if (load.value.isEmpty()) item(key = "uhd-none") {
                    NoUhdMessage(noUhdAtAll, uhdOnly)
                }
            }
            // uhdByLevel is a SortedMap, so rows come out in VideoQuality order, and putting the
            // quality name in each key keeps the level rows distinct.
            uhdByLevel.forEach { (quality, list) ->
                item(key = "uhd-${quality.name}") {
                    uhdLevelItem(quality, onOpenCategory, list, onPlayChannel)
                }
            }
        }
    } else {
        // Non-live branch: favorites, newest, UHD shelf and featured categories.
        if (favorites.isNotEmpty()) {
            item(key = "fav") { liveFavoritesItem(type, favorites, onOpenTile) }
        }
        // The newest row needs at least two tiles. With exactly one tile, only the hero row above
        // shows it.
        if (newest.value.size > 1) {
            item(key = "newest") { newestItem(type, onOpenTile, newest) }
        }
        // The UHD shelf is always added for non-live types, so UhdTitlesItem must handle its own empty
        // or loading state from cache.
        item(key = "uhd") { UhdTitlesItem(type, onOpenCategory, onOpenTile, cache) }
        items(featured, key = { rowKey(it) }) { CategoryFeedRow(type, it, onOpenCategory, onOpenTile, cache) }
    }

    // All categories for this type.
    if (!noUhdAtAll) {
        // noUhdAtAll hides this header and also the uhd-cat-none notice below.
        item(key = "allheader") { CategorySearchItem(uhdFilter, type, query, onQueryChange) }
    }
    when (val s = categoriesLoad.state) {
        Load.Loading -> item(key = "loading") { loadingItem() }
        is Load.Err -> item(key = "error") { CategoriesErrorItem(s, categoriesLoad) }
        is Load.Ok -> {
            // The UHD entry and the notice are only considered once categories have loaded;
            // Loading and Err show a single status item instead.
            if (uhdEntry) {
                item(key = "uhd-entry") { UhdCategoryItem(type, onOpenCategory) }
            }
            if (noUhdCategories && !noUhdAtAll) {
                item(key = "uhd-cat-none") { Text("Geen zendercategorie\u00ebn in 4K of hoger gevonden", color = Lux.textMuted, modifier = Modifier.padding(horizontal = 28.dp, vertical = 14.dp)) }
            }
            // visibleCategories is shown as given; any filtering by query or uhdFilter has already
            // happened before this call.
            items(visibleCategories, key = { categoryKey(it) }) { CategoryRow(it, if (uhdFilter) videoQuality(it.name) else null) { onOpenCategory(it) } }
        }
    }

    // Trailing item at the end of the list.
    item(key = "bottom") { Spacer(Modifier.height(32.dp)) }
}
