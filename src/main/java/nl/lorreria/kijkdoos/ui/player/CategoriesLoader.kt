/*
 * Fetches one content type's categories from the repo, then filters and sorts them for display.
 */
package nl.lorreria.kijkdoos.ui.player

import nl.lorreria.kijkdoos.data.Category
import nl.lorreria.kijkdoos.data.ContentType
import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.categoryRank
import nl.lorreria.kijkdoos.data.isAdultCategory

/** The category list for [type], with adult categories hidden unless the
 *  repo allows them, ordered by category rank and then by name. */
internal class CategoriesLoader(private val type: ContentType) {
    /**
     * Adult names are kept only when Repo.showAdult is true; equal ranks fall back to lowercase
     * name, so "news" follows "Music".
     */
    suspend fun load(): List<Category> =
        Repo.categories(type)
            .asSequence()
            .filter { !(!Repo.showAdult && isAdultCategory(it.name)) }
            .sortedWith(compareBy({ categoryRank(it.name) }, { it.name.lowercase() }))
            .toList()
}
