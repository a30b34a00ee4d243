/*
 * Builds the rows of a lazy home-feed list for one content type from lists, load holders and state
 * values that the caller computes. The live branch filters recent, archive and favourite channels
 * through isUhdChannel while the UHD-only toggle is on, then adds UHD load status and per-quality
 * rows. Other types get hero, newest, UHD-shelf and featured rows instead. Both branches end with
 * the category section driven by categoriesLoad, then a bottom item. Every item key is a fixed
 * string or a Category key, so each key may appear only once in one pass.
 */
package nl.lorreria.kijkdoos.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import nl.lorreria.kijkdoos.data.Category
import nl.lorreria.kijkdoos.data.ContentType
import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.Tile
import nl.lorreria.kijkdoos.data.VideoQuality
import java.util.SortedMap

/** Adds the home feed items for [type] to the list. */
private fun LazyListScope.homeFeedContent(
    type: ContentType,
    continueList: List<Tile>,
    favorites: List<Tile>,
    uhdLoad: LoadHolder,
    uhdByLevel: SortedMap<VideoQuality, List<Tile>>,
    featured: List<Category>,
    noUhdAtAll: Boolean,
    categoriesLoad: LoadHolder,
    uhdEntry: Boolean,
    noUhdCategories: Boolean,
    visibleCategories: List<Category>,
    newestState: State<List<Tile>>,
    onPlay: (Tile, VideoQuality) -> Unit,
    onOpenTile: (Tile) -> Unit,
    uhdOnlyState: MutableState<Boolean>,
    onPlayChannel: (Tile, VideoQuality) -> Unit,
    archiveChannelsState: State<List<Tile>>,
    onOpenGuide: (Tile) -> Unit,
    onOpenCategory: (Category) -> Unit,
    cache: HomeUiState,
    uhdFilter: Boolean,
    query: String,
    onQueryChange: (String) -> Unit,
) {
    // Hero row (latest VOD/series) — not shown in LIVE mode, and only
    // when newest[type] is non-empty.
    if (type != ContentType.LIVE) {
        val tiles = newestState.value
        // With one or more newest tiles the hero row is added; heroItem gets the same state object
        // rather than this snapshot.
        if (tiles.isNotEmpty()) {
            item(key = "hero") { heroItem(type, onPlay, onOpenTile, newestState) }
        }
    }
    // Continue-watching row.
    if (continueList.isNotEmpty()) {
        item(key = "continue") { continueItem(continueList, onPlay) }
    }

    if (type == ContentType.LIVE) {
        // Quality selector, followed by the channel rows.
        item(key = "quality") { qualityItem(uhdOnlyState) }
        // Recently played channels.
        val recent = Repo.recentChannels.toList().let { all ->
            if (uhdOnlyState.value) all.filter { isUhdChannel(it) } else all
        }
        // recent is a list copy of Repo.recentChannels, reduced to UHD channels while the toggle
        // is on; an empty result drops the row.
        if (recent.isNotEmpty()) {
            item(key = "recent") { recentChannelsItem(recent, onPlayChannel) }
        }

        // Archive channels row; opens the guide.
        val archive = archiveChannelsState.value.let { all ->
            if (uhdOnlyState.value) all.filter { isUhdChannel(it) } else all
        }
        if (archive.isNotEmpty()) {
            item(key = "archive") { archiveItem(archive, onOpenGuide) }
        }

        // Favoriete zenders row — live-stream favourites only.
        val fav = if (uhdOnlyState.value)
            // Both live branches reuse the "fav" key, which is fine because only one branch runs
            // per pass.
            favorites.filter { isUhdChannel(it) } else favorites
        if (fav.isNotEmpty()) {
            item(key = "fav") { favoriteChannelsItem(fav, onPlayChannel) }
        }

        // UHD-only mode: load status, then one row per quality level.
        if (uhdOnlyState.value) {
            // Loading and Err each add one status item, while Ok adds the "none" item only for an
            // empty value. The per-level rows below are added in every load state.
            when (val load = uhdLoad.state) {
                Load.Loading -> item(key = "uhd-loading") { uhdLoadingItem() }
                is Load.Err -> item(key = "uhd-error") { uhdErrorItem(load, uhdLoad) }
                is Load.Ok -> if (load.value.isEmpty()) item(key = "uhd-none") {
                    uhdNoneItem(noUhdAtAll, uhdOnlyState)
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
        if (newestState.value.size > 1) {
            item(key = "newest") { newestItem(type, onOpenTile, newestState) }
        }
        // The UHD shelf is always added for non-live types, so uhdItem must handle its own empty
        // or loading state from cache.
        item(key = "uhd") { uhdItem(type, onOpenCategory, onOpenTile, cache) }
        items(featured, key = { it.key }) { featuredItem(it, type, onOpenCategory, onOpenTile, cache) }
    }

    // All categories for this type.
    if (!noUhdAtAll) {
        // noUhdAtAll hides this header and also the uhd-cat-none notice below.
        item(key = "allheader") { allHeaderItem(uhdFilter, type, query, onQueryChange) }
    }
    when (val s = categoriesLoad.state) {
        Load.Loading -> item(key = "loading") { loadingItem() }
        is Load.Err -> item(key = "error") { categoriesErrorItem(s, categoriesLoad) }
        is Load.Ok -> {
            // The UHD entry and the notice are only considered once categories have loaded;
            // Loading and Err show a single status item instead.
            if (uhdEntry) {
                item(key = "uhd-entry") { uhdEntryItem(type, onOpenCategory) }
            }
            if (noUhdCategories && !noUhdAtAll) {
                item(key = "uhd-cat-none") { uhdCategoryNoneItem() }
            }
            // visibleCategories is shown as given; any filtering by query or uhdFilter has already
            // happened before this call.
            items(visibleCategories, key = { it.key }) { categoryItem(it, uhdFilter, onOpenCategory) }
        }
    }

    // Trailing item at the end of the list.
    item(key = "bottom") { bottomItem() }
}
