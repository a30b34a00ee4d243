/*
 * Builds up to thirty tiles with unique ids by flattening the repository's UHD title groups.
 */
package nl.lorreria.kijkdoos.ui

import nl.lorreria.kijkdoos.data.ContentType
import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.Tile

/**
 * distinctBy keeps the first tile for each id before take(30), so duplicates never use up the
 * thirty slots.
 */
suspend fun uhdTitleTiles(type: ContentType): List<Tile> =
    Repo.uhdTitles(type).flatMap { it.tiles }.distinctBy { it.id }.take(30)
