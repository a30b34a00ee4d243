/*
 * Fetches the complete Dutch channel list through one suspending repo call, unfiltered and
 * unsorted.
 */
package nl.lorreria.kijkdoos.ui.player

import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.Tile

/** Loads the full Dutch channel list from the repo. */
internal class DutchChannelsLoader {
    suspend fun load(): List<Tile> = Repo.allDutchChannels()
}
