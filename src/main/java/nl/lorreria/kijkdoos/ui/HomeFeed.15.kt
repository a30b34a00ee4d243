/*
 * Holds private building blocks for a home feed screen: an error panel with a retry button, a
 * message for when the UHD-only filter leaves nothing to show, and a helper that forwards a
 * channel tap. The two composables read their inputs and only render, except that the no-UHD
 * button writes the shared `uhdOnly` state and calls `Repo.setLiveUhdOnly`.
 */
package nl.lorreria.kijkdoos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.Tile
import nl.lorreria.kijkdoos.ui.theme.Lux

/**
 * Shows the error's message and a retry button whose click handler is `uhdLoad.retry` itself, so a
 * tap calls whatever retry action that holder exposes.
 */
@Composable
private fun ErrorState(load: Load.Err, uhdLoad: LoadHolder) {
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(load.message, color = MaterialTheme.colorScheme.error)
        Button(
            onClick = uhdLoad.retry,
            modifier = Modifier.padding(top = 12.dp).pointerHoverIcon(PointerIcon.Hand),
        ) { Text("Opnieuw proberen") }
    }
}

/**
 * Being a `LazyItemScope` extension, this can only be called inside a lazy list item.
 */
@Composable
private fun LazyItemScope.NoUhdMessage(noUhdAtAll: Boolean, uhdOnly: MutableState<Boolean>) {
    // When `noUhdAtAll` is true, it shows a title, an explanation and a button to drop the filter;
    // otherwise it shows only one muted line.
    if (noUhdAtAll) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 28.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Nog niets in 4K of hoger", color = Lux.text, style = MaterialTheme.typography.titleMedium)
            Text(
                "Je aanbieder heeft nu geen Nederlandse zenders en geen zendercategorieën in 4K of hoger.",
                color = Lux.textMuted, modifier = Modifier.padding(top = 6.dp),
            )
            // Turns the UHD-only filter off both locally and in the repository
            OutlinedButton(
                onClick = remember { { uhdOnly.value = false; Repo.setLiveUhdOnly(false) } },
                modifier = Modifier.padding(top = 14.dp).pointerHoverIcon(PointerIcon.Hand),
            ) { Text("Toon alle beschikbare zenders") }
        }
    } else {
        Text("Geen Nederlandse zenders in 4K of hoger gevonden",
            color = Lux.textMuted, modifier = Modifier.padding(horizontal = 28.dp, vertical = 14.dp))
    }
}

/**
 * The caller must pass a non-null `list`, because `!!` throws before `onPlayChannel` runs if it is
 * null.
 */
private fun onChannelClick(list: List<Tile>?, ch: Tile, onPlayChannel: (List<Tile>, Tile) -> Unit) =
    onPlayChannel(list!!, ch)
