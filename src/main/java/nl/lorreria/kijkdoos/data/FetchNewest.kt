/*
 * Returns the newest tiles of a type, passing force straight to Repo.newestLocked.
 */
package nl.lorreria.kijkdoos.data

internal suspend fun fetchNewest(type: ContentType, force: Boolean): List<Tile> =
    Repo.newestLocked(type, force)
