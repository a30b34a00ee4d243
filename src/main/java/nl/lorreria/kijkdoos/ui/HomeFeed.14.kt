/*
 * Builds two private home-feed rows; each stacks a SectionHeader above a ChannelCardRow and
 * forwards a tapped tile to a caller-supplied callback, keeping navigation and playback outside
 * these composables.
 */
package nl.lorreria.kijkdoos.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import nl.lorreria.kijkdoos.data.Tile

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
