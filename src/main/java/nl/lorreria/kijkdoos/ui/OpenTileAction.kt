/*
 * Opens a tile by its id. MOVIES goes to onMovie; every other content type, including LIVE, goes
 * to onShow.
 */
package nl.lorreria.kijkdoos.ui

import nl.lorreria.kijkdoos.data.ContentType
import nl.lorreria.kijkdoos.data.Tile

internal class OpenTileAction(
    private val type: ContentType,
    private val onMovie: (String) -> Unit,
    private val t: Tile,
    private val onShow: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
            if (type == ContentType.MOVIES) onMovie(t.id) else onShow(t.id)
        }
}
