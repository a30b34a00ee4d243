/*
 * A film, series or channel the user marked as favourite, with the tile's data as it was then.
 */
package nl.lorreria.kijkdoos.data

data class Favorite(
    val type: ContentType,
    val id: String,
    val name: String,
    val image: String?,
    val rating: String?,
    val epgId: String?,
) {
    fun toTile() = Tile(id, name, image, rating, epgId = epgId)
}
