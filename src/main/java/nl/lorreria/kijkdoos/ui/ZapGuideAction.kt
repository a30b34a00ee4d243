/*
 * Stores zapList in Repo and then passes the channel to onGuide, so the callback runs only after
 * the list is set.
 */
package nl.lorreria.kijkdoos.ui

import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.Tile

internal class ZapGuideAction(
    private val zapList: List<Tile>,
    private val onGuide: (Tile) -> Unit,
    private val ch: Tile,
) : () -> Unit {
    override fun invoke() {
        Repo.zapList = zapList
        onGuide(ch)
    }
}
