/*
 * Fetches a show's detail by passing the tile's id to a suspending repo call.
 */
package nl.lorreria.kijkdoos.ui.player

import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.ShowDetail
import nl.lorreria.kijkdoos.data.Tile

/** Loads the show detail for [item]. */
internal class ShowDetailLoader(private val item: Tile) {
    suspend fun load(): ShowDetail = Repo.showDetail(item.id)
}
