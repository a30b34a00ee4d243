/*
 * Keeps home-screen state across compositions. Tab and per-type queries are Compose state, so
 * changes recompose readers. Scroll states and cached lists live in plain maps that are not
 * observed. clearLists() empties only the caches, while reset() also restores the tab, queries and
 * scroll states.
 */
package nl.lorreria.kijkdoos.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import nl.lorreria.kijkdoos.data.Category
import nl.lorreria.kijkdoos.data.ContentType
import nl.lorreria.kijkdoos.data.Tile

/** Home screen state: selected tab, scroll positions, queries and cached lists. */
class HomeUiState {
    var tab by mutableIntStateOf(0)
    private val feedStates = HashMap<ContentType, LazyListState>()
    val queries = mutableStateMapOf<ContentType, String>()
    val newest = HashMap<ContentType, List<Tile>>()
    val categories = HashMap<ContentType, List<Category>>()
    val tiles = HashMap<String, List<Tile>>()

    /**
     * Creates the state on first request and then returns that same object, so a feed keeps its
     * scroll position until reset().
     */
    fun feedState(type: ContentType): LazyListState = feedStates.getOrPut(type) { LazyListState() }

    /** Drops the cached lists. */
    fun clearLists() {
        newest.clear()
        categories.clear()
        tiles.clear()
    }

    /** Returns everything to its initial state. */
    fun reset() {
        tab = 0
        feedStates.clear()
        queries.clear()
        clearLists()
    }
}
