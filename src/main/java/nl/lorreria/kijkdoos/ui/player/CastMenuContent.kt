/*
 * Builds the player's cast dropdown: a first entry for playing on this computer, one entry per
 * discovered cast target, and a disabled status entry when no targets are known. Clicks hand off
 * to startCast or startCastTo, passing along the shared state holders for the current target,
 * error, live flag, URL, title, attempt counter and menu visibility. The `casting` flag is the
 * value read at composition time, so each click acts on the state shown when the menu was drawn.
 * When the target list is empty, the status message is chosen in a fixed order: blocked discovery
 * first, then an active search, then "not found".
 */
package nl.lorreria.kijkdoos.ui.player

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import nl.lorreria.kijkdoos.player.CastTarget
import nl.lorreria.kijkdoos.player.VlcEngine

/**
 * Read once for the whole process, and `orEmpty` turns a missing `os.name` into false. A value
 * such as "Mac OS X" matches case-insensitively and enables the macOS local-network hints below.
 */
private val isMac = System.getProperty("os.name").orEmpty().contains("Mac", ignoreCase = true)

/**
 * Inhoud van het cast-menu: eerst deze computer, dan de gevonden doelen en, als er geen doelen
 * zijn, een melding over de zoekstatus.
 */
@Composable
internal fun ColumnScope.CastMenuContent(
    casting: Boolean,
    castTarget: State<CastTarget?>,
    st: PlayerState,
    playing: State<Boolean>,
    paused: State<Boolean>,
    engine: VlcEngine,
    scope: CoroutineScope,
    castMenu: MutableState<Boolean>,
    error: MutableState<String?>,
    isLive: MutableState<Boolean>,
    currentUrl: MutableState<String>,
    castAttempt: MutableIntState,
    currentTitle: MutableState<String>,
    castTargets: State<List<CastTarget>>,
    castBlocked: State<Boolean>,
    castSearching: State<Boolean>,
    chromecastAvailable: State<Boolean>,
) {
    // Tijdens het casten stopt deze keuze de cast (doel null) en speelt het weer lokaal af.
    CastMenuItem(
        icon = Icons.Default.Computer,
        title = "Deze computer",
        detail = if (casting) "Stop casten en hier verder kijken" else "Speelt hier",
        selected = !casting,
        onClick = {
            if (casting) {
                startCast(st, engine, scope, castMenu, castTarget, error, casting, isLive, playing, paused, currentUrl, castAttempt, currentTitle, null)
            } else {
                // When not casting, this entry is already the selected one, so clicking it only
                // closes the menu.
                castMenu.value = false
            }
        },
    )

    // Selection compares ids rather than objects, so a rediscovered instance of the current device
    // stays highlighted. DLNA targets get the TV icon and every other target kind gets the cast
    // icon.
    castTargets.value.forEach { target ->
        CastMenuItem(
            icon = if (target is CastTarget.Dlna) Icons.Default.Tv else Icons.Default.Cast,
            title = target.name,
            detail = target.detail,
            selected = target.id == castTarget.value?.id,
            onClick = {
                startCastTo(
                    target = target,
                    st = st,
                    engine = engine,
                    scope = scope,
                    castMenu = castMenu,
                    castTarget = castTarget,
                    error = error,
                    casting = casting,
                    isLive = isLive,
                    playing = playing,
                    paused = paused,
                    currentUrl = currentUrl,
                    castAttempt = castAttempt,
                    currentTitle = currentTitle,
                )
            },
        )
    }

    // Status entries appear only for an empty list. Because `when` takes the first true branch, a
    // blocked scan never shows the spinner, even if searching is also true.
    if (castTargets.value.isEmpty()) {
        when {
            // Zoeken op het netwerk is geblokkeerd: benoem de oorzaak en hoe je het oplost.
            castBlocked.value -> if (isMac) {
                // The entry is disabled and its click does nothing, so it acts only as a notice;
                // `wide` gives the long instructions room.
                CastMenuItem(
                    icon = Icons.Default.Tv,
                    title = "Geen toestemming voor het lokale netwerk",
                    detail = "Kies Toestaan als macOS erom vraagt, of zet Kijkdoosje aan bij " +
                        "Systeeminstellingen > Privacy en beveiliging > Lokaal netwerk. " +
                        "Daarna verschijnen de tv's hier vanzelf.",
                    selected = false,
                    enabled = false,
                    onClick = {},
                    wide = true,
                )
            } else {
                // This is the blocked case off macOS, where no permission dialog is involved, so
                // the hint points to connectivity, a firewall or a VPN instead.
                CastMenuItem(
                    icon = Icons.Default.Tv,
                    title = "Zoeken op het netwerk lukt niet",
                    detail = "Is deze computer met het netwerk verbonden? Een firewall of VPN kan " +
                        "het zoeken naar tv's blokkeren.",
                    selected = false,
                    enabled = false,
                    onClick = {},
                    wide = true,
                )
            }
            // Nog aan het zoeken: toon dat in plaats van de melding "niet gevonden".
            castSearching.value -> DropdownMenuItem(
                text = { CastSearchingText(chromecastAvailable) },
                onClick = {},
                leadingIcon = { CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp) },
                enabled = false,
            )
            else -> {
                // Cast support sets the wording: with it, the text names Chromecasts and uses
                // plural phrasing. On macOS the local-network hint is appended; elsewhere an empty
                // string is appended. For example, on macOS without cast support the detail reads
                // "Staat de tv aan … computer? Kijk ook of … Lokaal netwerk."
                val hasBundledCast = chromecastAvailable.value
                CastMenuItem(
                    icon = Icons.Default.Tv,
                    title = if (hasBundledCast) "Geen tv's of Chromecasts gevonden" else "Geen tv's gevonden",
                    detail = (
                        if (hasBundledCast) "Staan ze aan en op hetzelfde netwerk als deze computer?"
                        else "Staat de tv aan en op hetzelfde netwerk als deze computer?"
                    ) + if (isMac) {
                        " Kijk ook of Kijkdoosje aan staat bij Systeeminstellingen > " +
                            "Privacy en beveiliging > Lokaal netwerk."
                    } else {
                        ""
                    },
                    selected = false,
                    enabled = false,
                    onClick = {},
                    wide = true,
                )
            }
        }
    }
}

/**
 * Takes FocusProperties as a plain parameter and sets `canFocus` to false, so an element
 * configured through it cannot take focus.
 */
private fun disableFocus(focusProperties: FocusProperties) {
    focusProperties.canFocus = false
}
