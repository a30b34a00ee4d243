/*
 * Builds the home feed for one content type and shows it in a LazyColumn. It loads archive
 * channels, UHD channels, categories and the newest titles. Each of these starts from the optional
 * cache, and fresh results are written back into that same cache. From these it derives a
 * filtered, sorted category list, featured categories, empty-UHD flags, favorites and
 * continue-watching, and hands them all to homeFeedContent. Until the user scrolls, the list jumps
 * back to the top whenever one of the strips becomes filled.
 */
package nl.lorreria.kijkdoos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import kotlinx.coroutines.flow.first
import nl.lorreria.kijkdoos.data.Category
import nl.lorreria.kijkdoos.data.ContentType
import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.Tile
import nl.lorreria.kijkdoos.data.VideoQuality
import nl.lorreria.kijkdoos.data.isAdultCategory
import nl.lorreria.kijkdoos.data.videoQuality
import nl.lorreria.kijkdoos.ui.theme.Lux
import java.util.SortedMap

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
    onOpenGuide: (Tile) -> Unit = { t ->
        val qs = "type=LIVE&title=${java.net.URLEncoder.encode(t.name, "UTF-8")}" +
            (if (t.streamId.isNotBlank()) "&streamId=${t.streamId}" else "") +
            (if (t.url.isNotBlank()) "&url=${java.net.URLEncoder.encode(t.url, "UTF-8")}" else "")
        Repo.navTo("guide?$qs")
    },
    // Vooraf geladen feed-data (zie HomeUiState): dient als beginwaarde en wordt
    // met de vers geladen data bijgewerkt.
    cache: HomeUiState? = null,
) {
    // Archief-kanalen (leeg op andere tabbladen).
    val archiveChannels = produceState<List<Tile>>(emptyList(), type) {
        // Only Live loads archive channels, and a failed load becomes an empty list; because the
        // state is keyed on type, switching tabs restarts the load.
        if (type == ContentType.LIVE) value = safely { Repo.loadArchiveChannels() } ?: emptyList()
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
        else safely { Repo.loadNewest(type) } ?: emptyList()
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
            .filter { !uhdFilter || videoQuality(it.name)?.isUhd() == true }
            .sortedWith(compareBy({ categorySortKey1(it) }, { categorySortKey2(uhdFilter, it) }, { categorySortKey3(it) }))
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
    val diag = uhdFilter && ((uhdLoad.state as? Load.Ok)?.value?.isEmpty() == true)
    // This requires a finished load and a blank query, so a slow load or a search with no hits is
    // not reported as a lack of UHD categories.
    val noUhdCategories = uhdFilter && categoriesLoad.state is Load.Ok && query.isBlank() && visibleCategories.isEmpty()
    val noUhdChannels = diag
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
            query = query, onQueryChange = onQueryChange, scope = this,
        )
    }
}
