/*
 * Renders the large banner that opens the home feed for one featured tile. When the tile changes,
 * it loads a movie or show detail in the background. Until that arrives, it draws from the tile's
 * own image, name and rating. The backdrop, gradient layers and text column are stacked in one
 * box. The play button either starts a movie through Repo or falls back to the info callback.
 */
package nl.lorreria.kijkdoos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import nl.lorreria.kijkdoos.data.ContentType
import nl.lorreria.kijkdoos.data.MovieDetail
import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.ShowDetail
import nl.lorreria.kijkdoos.data.Tile
import nl.lorreria.kijkdoos.data.WatchEntry
import nl.lorreria.kijkdoos.ui.theme.Lux

// The Hero banner: a backdrop with gradients, the title, a meta line, the plot and the action buttons.
@Composable
private fun Hero(
    type: ContentType,
    tile: Tile,
    onPlay: (String, String) -> Unit,
    onInfo: () -> Unit,
) {
    // The state starts at null and restarts only when tile.id changes. The first frame is always
    // drawn from tile data alone, and it is redrawn once the detail loads.
    val detail by produceState<Any?>(null, tile.id) {
        value = safely { loadHeroDetail(type, tile) }
    }
    // Because detail is typed Any?, at most one of these two casts succeeds. A null or unexpected
    // result leaves both null, so every field falls back to the tile.
    val movie = detail as? MovieDetail
    val show = detail as? ShowDetail
    // The image is picked by the first non-null value: a wide backdrop first, then the movie
    // poster or show cover, and the tile image last.
    val backdrop = movie?.backdrop ?: show?.backdrop ?: movie?.poster ?: show?.cover ?: tile.image
    val plot = movie?.plot ?: show?.plot
    val year = movie?.year ?: show?.year
    val genre = movie?.genre ?: show?.genre
    val rating = movie?.rating ?: show?.rating ?: tile.rating
    // Blank parts are dropped before joining. For example, year "2021", genre null and rating
    // "7.46" give "2021   ·   ★ 7.5". A rating of "0" or "n/a" is left out.
    val meta = listOfNotNull(
        year,
        genre,
        rating?.toDoubleOrNull()?.takeIf { it > 0 }?.let { "★ %.1f".format(it) },
    ).joinToString("   ·   ")

    // Children are drawn in order, so the two gradients lie over the image and the text column
    // sits on top of them all.
    Box(Modifier.fillMaxWidth().height(520.dp)) {
        AsyncImage(
            model = backdropLarge(backdrop),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            alignment = Alignment.TopCenter,
        )
        // links donker (voor de tekst), rechts open (de film)
        Box(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(0f to Color(0xCC0A0A0B), 0.55f to Color.Transparent)
            )
        )
        // boven donker, in het midden open, onder naar zwart
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0f to Color(0x4D000000), 0.30f to Color.Transparent,
                    0.60f to Color(0x660A0A0B), 0.88f to Color(0xF20A0A0B),
                    1f to Lux.black,
                )
            )
        )
        // The text is pinned to the bottom-left, where both gradients are darkest, and capped at
        // 720dp so wide screens keep readable lines.
        Column(
            Modifier.align(Alignment.BottomStart).widthIn(max = 720.dp)
                .padding(horizontal = 28.dp, vertical = 24.dp),
        ) {
            Text(
                if (type == ContentType.MOVIES) "NIEUWE FILM" else "NIEUWE SERIE",
                color = Lux.gold, letterSpacing = 3.sp,
                style = MaterialTheme.typography.labelMedium,
            )
            // This uses the same detail-then-tile fallback as the image, so a title shows before
            // the detail loads.
            val heroTitle = movie?.name ?: show?.name ?: tile.name
            Text(
                cleanTitle(heroTitle),
                modifier = Modifier.padding(top = 4.dp), color = Lux.text,
                style = MaterialTheme.typography.displaySmall,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // The meta line is hidden when none of year, genre or a positive rating is known.
            if (meta.isNotEmpty()) Text(
                meta,
                modifier = Modifier.padding(top = 6.dp), color = Lux.textMuted,
                style = MaterialTheme.typography.labelLarge,
            )
            plot?.let {
                Text(
                    it,
                    modifier = Modifier.padding(top = 8.dp), color = Lux.textMuted,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 3, overflow = TextOverflow.Ellipsis,
                )
            }
            Row(Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // A movie can only be played once its MovieDetail has loaded. For shows the button
                // is always enabled, and with movie null a click opens the info view instead.
                val playEnabled = type != ContentType.MOVIES || movie != null
                Button(
                    onClick = {
                        if (movie != null) {
                            // The now-playing entry is recorded before onPlay is called, so the
                            // player is handed the same URL that was saved.
                            val url = Repo.movieUrl(movie.id, movie.ext)
                            Repo.setNowPlaying(WatchEntry.forMovie(movie, url))
                            onPlay(url, cleanTitle(movie.name))
                        } else onInfo()
                    },
                    enabled = playEnabled,
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                ) { heroButtonContent(type, this) }
                OutlinedButton(
                    onClick = onInfo,
                    modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
                ) { infoButtonLabel() }
            }
        }
    }
}
