/*
 * Fetches one category's tiles from the repo.
 */
package nl.lorreria.kijkdoos.ui.player

import androidx.compose.runtime.MutableState
import nl.lorreria.kijkdoos.data.Category
import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.Tile

/**
 * Loads the tiles of [category] for the content type of the current [Kind].
 */
internal class CategoryTilesLoader(
    private val category: Category,
    private val kindState: MutableState<Kind>,
) {
    /**
     * Reads the shared Kind when called, not when built, so a Kind change after construction
     * affects the next load.
     */
    suspend fun load(): List<Tile> = Repo.tiles(kindState.value.type, category.id)
}
