package nl.lorreria.kijkdoos.data

/** Details of a series; [seasons] maps a season number to its episodes. */
data class ShowDetail(
    val id: String,
    val name: String,
    val cover: String?,
    val backdrop: String?,
    val plot: String?,
    val genre: String?,
    val cast: String?,
    val director: String?,
    val year: String?,
    val rating: String?,
    val trailer: String?,
    val seasons: Map<Int, List<Episode>>,
)
