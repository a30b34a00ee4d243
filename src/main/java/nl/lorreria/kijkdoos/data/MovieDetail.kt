/*
 * Holds one movie's details as plain values. Only id, name, added and ext are required, and year,
 * duration and rating are stored as text.
 */
package nl.lorreria.kijkdoos.data

data class MovieDetail(
    val id: String,
    val name: String,
    val originalName: String?,
    val poster: String?,
    val backdrop: String?,
    val plot: String?,
    val genre: String?,
    val cast: String?,
    val director: String?,
    val year: String?,
    val duration: String?,
    val rating: String?,
    val country: String?,
    val age: String?,
    val trailer: String?,
    val added: Long,
    val ext: String,
)
