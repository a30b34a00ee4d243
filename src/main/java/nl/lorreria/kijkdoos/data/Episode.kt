/*
 * One episode of a series, as get_series_info lists it.
 */
package nl.lorreria.kijkdoos.data

data class Episode(
    val id: String,
    val season: Int,
    val number: Int,
    val title: String,
    val containerExt: String,
    val image: String?,
    val plot: String?,
    val duration: String?,
)
