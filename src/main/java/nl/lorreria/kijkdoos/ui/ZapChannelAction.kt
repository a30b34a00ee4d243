/*
 * Stores zapList in Repo and then hands the channel to onChannel, so the callback runs only after
 * the list is set.
 */
package nl.lorreria.kijkdoos.ui

import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.Tile

internal class ZapChannelAction(
    private val zapList: List<Tile>,
    private val onChannel: (Tile) -> Unit,
    private val ch: Tile,
) : () -> Unit {
    override fun invoke() {
        Repo.zapList = zapList
        onChannel(ch)
    }
}
