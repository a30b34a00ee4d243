/*
 * Fetches the newest tiles for one content type through a single suspending repo call.
 */
package nl.lorreria.kijkdoos.ui.player

import nl.lorreria.kijkdoos.data.ContentType
import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.Tile

/** Loads the newest tiles for [type]. */
internal class NewestLoader(private val type: ContentType) {
    suspend fun load(): List<Tile> = Repo.newest(type)
}
