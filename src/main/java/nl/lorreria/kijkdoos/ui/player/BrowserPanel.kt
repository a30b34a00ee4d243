/*
 * The player's side panel: pick another live channel, film or series episode without leaving the
 * player, and mark favourites there. Each kind has its sources (live: the zap list the player
 * started with, the Dutch channels and the categories; films and series: the newest titles and the
 * categories), and the chosen source per kind is kept while the panel is open. The state lives in
 * holders that the chips, rows and click actions of this folder share.
 */
package nl.lorreria.kijkdoos.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import nl.lorreria.kijkdoos.data.Category
import nl.lorreria.kijkdoos.data.ContentType
import nl.lorreria.kijkdoos.data.Episode
import nl.lorreria.kijkdoos.data.ShowDetail
import nl.lorreria.kijkdoos.data.Tile
import nl.lorreria.kijkdoos.data.categoryLanguage
import nl.lorreria.kijkdoos.data.displayTitle
import nl.lorreria.kijkdoos.data.languageName
import nl.lorreria.kijkdoos.ui.SearchField
import nl.lorreria.kijkdoos.ui.channelName
import nl.lorreria.kijkdoos.ui.episodeName
import nl.lorreria.kijkdoos.ui.hoverRow
import nl.lorreria.kijkdoos.ui.theme.Lux

/** The sources of [kind] as key to label; the zap list only when the player has one. */
private fun sourcesOf(kind: Kind, origin: List<Tile>): List<Pair<String, String>> = when (kind) {
    // The zap source appears only when origin has tiles, so the first live choice is either zap or
    // nl; films and series always offer new and cat.
    Kind.LIVE -> listOfNotNull(
        ("zap" to "Zaplijst").takeIf { origin.isNotEmpty() }, "nl" to "Nederland", "cat" to "Categorieën",
    )
    else -> listOf("new" to "Nieuw", "cat" to "Categorieën")
}

/**
 * All state is remembered here and handed as holders to the chips, rows and click actions, which
 * change it. The effective source is the one stored for the current kind if that kind still offers
 * it, and otherwise the kind's first choice. One effect loads the tiles for kind, source, category
 * and reload; a separate producer loads the categories only while the category list is shown. The
 * body shows the opened series, the category list or the tile list, in that order of precedence.
 */
@Composable
fun BrowserPanel(
    origin: List<Tile>,
    currentLiveId: String?,
    onZap: (List<Tile>, Tile) -> Unit,
    onPlay: (Tile) -> Unit,
    onEpisode: (ShowDetail, Episode) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    // Opens on live when the player shows a live channel or was given a zap list, and on films
    // otherwise.
    val kind = remember { mutableStateOf(if (currentLiveId != null || origin.isNotEmpty()) Kind.LIVE else Kind.FILMS) }
    // The chosen source per kind; a kind with no entry uses its first choice.
    val sources = remember { mutableStateMapOf<Kind, String>() }
    // A counter bumped to force a reload. It is a key of both loaders, so raising it reruns them
    // even when their other inputs are unchanged.
    val reload = remember { mutableIntStateOf(0) }
    val query = remember { mutableStateOf("") }
    val category = remember { mutableStateOf<Category?>(null) }
    // The tiles of the chosen source or category; null while they load.
    val categoryItems = remember { mutableStateOf<List<Tile>?>(null) }
    val language = remember { mutableStateOf<String?>(null) }
    val openShow = remember { mutableStateOf<Tile?>(null) }
    // The season shown for the opened series; seriesOpen sets it to the lowest season before the
    // series opens.
    val season = remember { mutableStateOf(1) }
    // The running series load, cancelled when another series is clicked so that only the latest
    // one can open.
    val showJob = remember { mutableStateOf<Job?>(null) }
    // True while seriesOpen loads a series; the tile list shows a spinner meanwhile.
    val showLoading = remember { mutableStateOf(false) }
    // The failure text shared by both loaders and by seriesOpen; while it is set, PanelList shows
    // it with a retry button instead of the list.
    val loadError = remember { mutableStateOf<String?>(null) }

    val choices = sourcesOf(kind.value, origin)
    // A stored source that the current kind does not offer falls back to the first choice; for
    // example, zap stored for live while origin is empty gives nl.
    val source = sources[kind.value]?.takeIf { s -> choices.any { it.first == s } } ?: choices.first().first
    // The category list shows only for the cat source before a category is chosen; once one is
    // chosen, the tile list takes over.
    val showCategories = source == "cat" && category.value == null
    LaunchedEffect(kind.value, source, category.value, reload.intValue) {
        // Cleared first, so the spinner shows while the new source loads instead of the old tiles.
        categoryItems.value = null
        loadError.value = null
        // zap needs no request and reuses origin; cat without a chosen category yields an empty
        // list, which stays hidden behind the category list.
        categoryItems.value = try {
            when (source) {
                "zap" -> origin
                "nl" -> DutchChannelsLoader().load()
                "new" -> NewestLoader(kind.value.type).load()
                else -> category.value?.let { CategoryTilesLoader(it, kind).load() } ?: emptyList()
            }
        } catch (e: CancellationException) {
            // A load cancelled because a key changed partway through is rethrown rather than
            // reported as a failure.
            throw e
        } catch (e: Exception) {
            loadError.value = "Laden mislukt: ${e.message ?: e.javaClass.simpleName}"
            // On failure the list becomes empty rather than null, so PanelList stops the spinner
            // and shows the error.
            emptyList()
        }
    }
    // Also keyed on showCategories, so leaving or re-entering the category list restarts the load;
    // while the list is hidden, the value stays null and nothing is fetched.
    val categories = produceState<List<Category>?>(null, kind.value, showCategories, reload.intValue) {
        value = null
        if (showCategories) value = try {
            CategoriesLoader(kind.value.type).load()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Writes the same error holder as the tile loader, so PanelList shows either failure
            // the same way.
            loadError.value = "Categorieën laden mislukt: ${e.message ?: e.javaClass.simpleName}"
            emptyList()
        }
    }

    Column(modifier.fillMaxHeight().width(440.dp).background(Lux.surface).padding(top = 16.dp)) {
        Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Switching kind clears the search, the chosen category and any open series, but keeps
            // the source chosen for each kind.
            Kind.entries.forEach { k ->
                FilterChip(
                    selected = kind.value == k,
                    onClick = {
                        kind.value = k
                        query.value = ""
                        category.value = null
                        openShow.value = null
                    },
                    label = { Text(k.label) },
                )
            }
        }
        LazyRow(
            contentPadding = PaddingValues(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(choices.size) {
                // Each chip receives the effective source, to mark the chosen one, together with
                // every holder it may change.
                SourceChip(choices, source, sources, reload, kind, query, category, categoryItems, openShow, loadError)(this, it)
            }
        }
        val show = openShow.value
        val cat = category.value
        when {
            // An open series takes precedence over both lists.
            show != null -> ShowEpisodes(show, season, openShow, onEpisode)
            showCategories -> {
                val all = categories.value
                // Languages are derived from the category names and deduplicated in order of first
                // appearance; the chips appear only when there are at least two.
                val languages = all.orEmpty().map { categoryLanguage(it.name) }.distinct()
                if (languages.size > 1) LazyRow(
                    contentPadding = PaddingValues(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) { items(languages.size) { LanguageChip(languages, language)(this, it) } }
                SearchField(query.value, { query.value = it }, "Zoek een categorie")
                // Both filters apply together: a category must match the picked language, if any,
                // and contain the trimmed query in any letter case, so " sport " matches "Sport
                // NL".
                val shown = all.orEmpty().filter {
                    (language.value == null || categoryLanguage(it.name) == language.value) &&
                        it.name.contains(query.value.trim(), ignoreCase = true)
                }
                // Shows the spinner while categories is null, that is, still loading.
                PanelList(all == null, loadError, reload) {
                    LazyColumn(Modifier.fillMaxSize()) { items(shown.size) { CategoryItem(shown, category, query)(this, it) } }
                }
            }
            else -> {
                // Inside a chosen category, a back arrow returns to the category list and clears
                // the search.
                if (cat != null) Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { category.value = null; query.value = "" }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Terug naar de categorieën", tint = Lux.text)
                    }
                    Text(cat.name.trim(), color = Lux.text, style = MaterialTheme.typography.titleMedium, maxLines = 1)
                }
                SearchField(query.value, { query.value = it }, "Zoek in deze lijst")
                val base = categoryItems.value
                // Names are filtered case-insensitively on the trimmed query; the unfiltered base
                // list is still passed on below.
                val shown = base.orEmpty().filter { it.name.contains(query.value.trim(), ignoreCase = true) }
                // Also shows the spinner while a series is loading, so the list stays hidden until
                // the series opens or fails.
                PanelList(base == null || showLoading.value, loadError, reload) {
                    LazyColumn(Modifier.fillMaxSize()) {
                        items(shown.size) {
                            BrowserPanelTileContent(
                                shown, kind.value.type, currentLiveId, onZap, base.orEmpty(), onPlay, scope, kind,
                                showJob, showLoading, season, openShow, loadError,
                            )(this, it)
                        }
                    }
                }
            }
        }
    }
}

/** A spinner while loading, the failure with a retry, or the list. */
@Composable
private fun PanelList(loading: Boolean, loadError: MutableState<String?>, reload: MutableIntState, list: @Composable () -> Unit) {
    // An error outranks loading, so a failure shows even while a loading flag is still set.
    val err = loadError.value
    when {
        err != null -> Column(Modifier.padding(16.dp)) {
            Text(err, color = Lux.textMuted)
            // Bumping reload restarts the tile effect, which clears the error before it loads
            // again.
            TextButton(onClick = { reload.intValue++ }) { Text("Opnieuw proberen") }
        }
        loading -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = Lux.gold)
        }
        else -> list()
    }
}

/** The seasons of an opened series as chips and the episodes of the chosen one. */
@Composable
private fun ShowEpisodes(show: Tile, season: MutableState<Int>, openShow: MutableState<Tile?>, onEpisode: (ShowDetail, Episode) -> Unit) {
    // Loaded once per show; any failure other than cancellation turns into null.
    val detail = produceState<ShowDetail?>(null, show) {
        value = try {
            ShowDetailLoader(show).load()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
    }.value
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { openShow.value = null }) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Terug naar de lijst", tint = Lux.text)
        }
        Text(show.name.displayTitle(), color = Lux.text, style = MaterialTheme.typography.titleMedium, maxLines = 1)
    }
    // Without detail, only the header and its back arrow are drawn, with no season chips or
    // episodes.
    if (detail == null) return
    // Season numbers are sorted ascending for the chips.
    val seasons = detail.seasons.keys.sorted()
    LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(seasons.size) { BrowserPanelSeasonContent(seasons, season.value, season)(this, it) }
    }
    // A season number missing from the map gives an empty episode list rather than an error.
    val episodes = detail.seasons[season.value].orEmpty()
    LazyColumn(Modifier.fillMaxSize()) {
        items(episodes.size) { i ->
            val ep = episodes[i]
            Text(
                "${ep.number}. ${episodeName(ep)}",
                modifier = Modifier.fillMaxWidth().hoverRow { onEpisode(detail, ep) }.padding(horizontal = 16.dp, vertical = 12.dp),
                color = Lux.text,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Returns a click handler that makes the given season the chosen one.
 */
internal fun seasonSelect(season: Int, seasonState: MutableState<Int>): () -> Unit = { seasonState.value = season }

@Composable
internal fun seasonLabel(season: Int) = Text("Seizoen $season")

/**
 * Adapts PickLiveAction to a click handler; the tile list goes along with the picked tile.
 */
internal fun liveChannelPick(onPickLive: (List<Tile>, Tile) -> Unit, base: List<Tile>, tile: Tile): () -> Unit =
    PickLiveAction(onPickLive, base, tile)

internal fun moviePick(onPickMovie: (Tile) -> Unit, tile: Tile): () -> Unit = PickMovieAction(onPickMovie, tile)

internal fun favoriteToggle(type: ContentType, tile: Tile): () -> Unit = ToggleFavoriteAction(type, tile)

/** Loads the series first, so it opens at its first season, or says why it can't. */
internal fun seriesOpen(
    scope: CoroutineScope, showJob: MutableState<Job?>, showLoading: MutableState<Boolean>, tile: Tile,
    season: MutableState<Int>, openShow: MutableState<Tile?>, loadError: MutableState<String?>,
): () -> Unit = {
    showJob.value?.cancel()
    showLoading.value = true
    loadError.value = null
    showJob.value = scope.launch {
        try {
            // Waits for the detail, then opens at its lowest season number, or 1 when it has none.
            // openShow is set only after the season, so the first episodes shown belong to that
            // season. ShowEpisodes then calls the loader again for the same tile.
            season.value = ShowDetailLoader(tile).load().seasons.keys.minOrNull() ?: 1
            openShow.value = tile
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            loadError.value = "Serie laden mislukt: ${e.message ?: e.javaClass.simpleName}"
        } finally {
            // Clears the spinner whether the load succeeds, fails or is cancelled.
            showLoading.value = false
        }
    }
}

/**
 * Adapts CategorySelectAction to a click handler.
 */
internal fun categoryClick(category: Category, categoryState: MutableState<Category?>, queryState: MutableState<String>): () -> Unit =
    CategorySelectAction(category, categoryState, queryState)

/** Picks a language, or drops the filter when it is already picked. */
internal fun languageClick(lang: String, languageState: MutableState<String?>): () -> Unit = {
    languageState.value = if (languageState.value == lang) null else lang
}

/** Another source of this kind starts that list afresh; the chosen one loads again. */
internal fun sourceClick(
    source: String, key: String, sources: SnapshotStateMap<Kind, String>, reloadState: MutableIntState,
    kindState: MutableState<Kind>, queryState: MutableState<String>, categoryState: MutableState<Category?>,
    categoryItemsState: MutableState<List<Tile>?>, openShowState: MutableState<Tile?>, loadErrorState: MutableState<String?>,
): () -> Unit = {
    if (source == key) reloadState.intValue++ else sources[kindState.value] = key
    queryState.value = ""
    categoryState.value = null
    categoryItemsState.value = null
    openShowState.value = null
    loadErrorState.value = null
}

@Composable
internal fun LanguageChipLabel(lang: String) = Text(languageName(lang))

@Composable
internal fun SourceChipLabel(label: String) = Text(label)

/**
 * Channel rows show the cleaned channel name and can be marked as selected; title rows below never
 * are.
 */
@Composable
internal fun CompactChannelRow(tile: Tile, selected: Boolean, isFav: Boolean, onClick: () -> Unit, onToggleFav: () -> Unit) =
    CompactRow(channelName(tile.name), selected, isFav, onClick, onToggleFav)

@Composable
internal fun CompactTitleRow(tile: Tile, isFav: Boolean, onClick: () -> Unit, onToggleFav: () -> Unit) =
    CompactRow(tile.name.displayTitle(), false, isFav, onClick, onToggleFav)

/** One list row: the name (gold when it is playing) and a favourite heart. */
@Composable
private fun CompactRow(text: String, selected: Boolean, isFav: Boolean, onClick: () -> Unit, onToggleFav: () -> Unit) {
    // A selected row gets a deep gold background and a gold name, marking what is playing now.
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (selected) Lux.goldDeep else Color.Transparent)
            .hoverRow(onClick)
            .padding(start = 16.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text,
            modifier = Modifier.weight(1f),
            color = if (selected) Lux.gold else Lux.text,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The heart takes its own click, separate from the row's.
        IconButton(onClick = onToggleFav, modifier = Modifier.size(40.dp)) {
            Icon(
                if (isFav) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                if (isFav) "Uit favorieten" else "Favoriet maken",
                tint = if (isFav) Lux.heart else Lux.textMuted,
            )
        }
    }
}
