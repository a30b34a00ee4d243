/*
 * Hosts the app's root composable, which renders the navigator's top entry and routes every
 * screen's callbacks either into navigation or into guarded playback. A play request goes through
 * play, which checks the account in a coroutine. It then opens the player directly, waits briefly
 * for a free connection while a dialog shows, or stores a PendingPlay that the confirmation dialog
 * can act on. The four MutableState holders are created once in KijkdoosApp and passed by
 * reference, so the plain functions below can drive the composition's dialogs. Each outcome is
 * applied only while nav.current still equals the screen captured when the request began.
 */
package nl.lorreria.kijkdoos.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import nl.lorreria.kijkdoos.data.ContentType
import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.Tile
import nl.lorreria.kijkdoos.ui.player.PlayerScreen

/**
 * De app-laag boven alle schermen: toont het bovenste blad van de [Navigator],
 * de optionele update-laag en de dialogen rond bewaakt afspelen.
 */
@Composable
fun KijkdoosApp(nav: Navigator, home: HomeUiState, fullscreen: Boolean, onToggleFullscreen: () -> Unit, onQuitForUpdate: (() -> Unit)? = null) {
    // This scope is tied to the composition, so play jobs launched from it are cancelled when
    // KijkdoosApp leaves the composition.
    val scope = rememberCoroutineScope()
    // A non-null value shows the confirmation dialog below; it carries the connection counts, the
    // origin screen and the deferred open action.
    val pending = remember { mutableStateOf<PendingPlay?>(null) }
    /** Er loopt al een verbindingscontrole; nieuwe afspeelverzoeken worden dan genegeerd. */
    val checking = remember { mutableStateOf(false) }
    /** Er wordt gewacht tot er een verbinding vrijkomt. */
    val waiting = remember { mutableStateOf(false) }
    // Holds the most recently launched play job, so the waiting dialog has something to cancel.
    val playJob = remember { mutableStateOf<Job?>(null) }

    /** Bewaarde staat van bladen die uit de stapel verdwijnen wordt opgeruimd. */
    val holder = rememberSaveableStateHolder()
    // SideEffect runs after every successful recomposition, so the navigator always holds a
    // callback that frees the saved state for a given entry id.
    SideEffect {
        nav.onDropped = { id -> holder.removeState(id) }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Keying pointerInput on nav restarts the handler when a different Navigator instance is
        // passed.
        Box(
            Modifier.fillMaxSize().pointerInput(nav) {
                SettlingPointerHandler(nav)(this)
            },
        ) {
            // Only the top entry is composed; entries below it keep their saved state in the
            // holder until the drop callback removes it.
            val e = nav.currentEntry
            // Bewaarde staat per stapelregel, niet per scherm.
            holder.SaveableStateProvider(e.id) {
                // The lambda hands nav the exact entry it was built for, not whatever happens to
                // be current when it runs.
                val back: () -> Unit = { nav.back(e) }
                when (val s = e.screen) {
                    // After login the home data is cleared first, and then the stack is reset to
                    // Home.
                    Screen.Login -> LoginScreen {
                        home.reset()
                        nav.reset(Screen.Home)
                    }
                    Screen.Home -> HomeScreen(
                        home,
                        { type, cat -> nav.go(Screen.Items(type, cat.id, cat.name)) },
                        { type, tile -> nav.go(if (type == ContentType.MOVIES) Screen.Movie(tile.id) else Screen.Show(tile.id)) },
                        { playChannel(nav, scope, checking, waiting, pending, playJob, it) },
                        { url, title -> play(nav, scope, checking, waiting, pending, playJob, url, title) },
                        { openGuide(nav, it) },
                        {
                            // Logout mirrors login: the home data is cleared before the stack is
                            // reset to Login.
                            home.reset()
                            nav.reset(Screen.Login)
                        },
                    )
                    is Screen.Items -> ItemsScreen(
                        s.type, s.categoryId, s.title, back,
                        { nav.go(Screen.Movie(it)) },
                        { nav.go(Screen.Show(it)) },
                        { playChannel(nav, scope, checking, waiting, pending, playJob, it) },
                        { openGuide(nav, it) },
                    )
                    is Screen.Guide -> GuideScreen(
                        s.channel, back,
                        { url, title -> play(nav, scope, checking, waiting, pending, playJob, url, title) },
                        { playChannel(nav, scope, checking, waiting, pending, playJob, it) },
                    )
                    is Screen.Movie -> MovieDetailScreen(
                        s.id, back,
                        { url, title -> play(nav, scope, checking, waiting, pending, playJob, url, title) },
                    )
                    is Screen.Show -> ShowDetailScreen(
                        s.id, back,
                        { url, title -> play(nav, scope, checking, waiting, pending, playJob, url, title) },
                    )
                    is Screen.Player -> PlayerScreen(
                        s.url, s.title, s.live, s.streamId, back,
                        { openGuide(nav, it, true) },
                        { url, title, live, sid -> nav.go(Screen.Player(url, title, live, sid), true) },
                        fullscreen,
                        onToggleFullscreen,
                    )
                }
            }
            // The update layer appears only when a quit callback is given, and it is told whether
            // the player is on top.
            if (onQuitForUpdate != null) {
                UpdateLaag(e.screen is Screen.Player, onQuitForUpdate)
            }
        }
    }

    // Wachten op een vrije verbinding; sluiten breekt het afspelen af.
    if (waiting.value) {
        // Both dismissing and the button only cancel the job; the dialog disappears once play's
        // finally block sets waiting to false.
        AlertDialog(
            onDismissRequest = { playJob.value?.cancel() },
            confirmButton = { TextButton(onClick = { playJob.value?.cancel() }) { Text("Even wachten") } },
            title = { Text("Bijna") },
            text = { Text("Even wachten…") },
        )
    }

    // Reading the value into p makes the button lambdas use this PendingPlay, even though they
    // clear pending before running go.
    val p = pending.value
    if (p != null) {
        AlertDialog(
            onDismissRequest = { pending.value = null },
            confirmButton = {
                TextButton(onClick = {
                    val go = p.go; pending.value = null
                    // Alleen als je nog op hetzelfde scherm bent waar je op klikte.
                    if (nav.current == p.origin) go()
                }) { Text("Toch proberen") }
            },
            dismissButton = {
                TextButton(onClick = { pending.value = null }) { Text("Annuleren") }
            },
            title = { Text("Bijna vol") },
            text = {
                Text(
                    "Je abonnement staat ${p.max} gelijktijdige verbinding(en) toe en er " +
                        (if (p.active == 1) "is er 1" else "zijn er ${p.active}") +
                        " in gebruik. Kijk je op een ander toestel, dan kan afspelen mislukken. (Net gestopt? De server telt dat soms nog tot een minuut mee; dan kun je gewoon op Toch proberen klikken.)"
                )
            },
        )
    }
}

/**
 * This is the only place that builds a Player screen, and it is shared by every successful outcome
 * in play.
 */
private fun openPlayer(nav: Navigator, url: String, title: String, live: Boolean, streamId: String) {
    nav.go(Screen.Player(url, title, live, streamId))
}

/**
 * The channel is stored in Repo before navigating; replace is forwarded unchanged to nav.go, and
 * the player passes true.
 */
private fun openGuide(nav: Navigator, tile: Tile, replace: Boolean = false) {
    Repo.guideChannel = tile
    nav.go(Screen.Guide(tile), replace)
}

/**
 * Opent de speler als er een verbinding vrij is. Zijn alle verbindingen bezet,
 * dan wordt kort gewacht op een vrije; lukt dat niet, dan wordt om bevestiging
 * gevraagd. Niets gebeurt als de gebruiker intussen naar een ander scherm ging.
 */
private fun play(
    nav: Navigator, scope: CoroutineScope,
    checking: MutableState<Boolean>,
    waiting: MutableState<Boolean>,
    pending: MutableState<PendingPlay?>,
    playJob: MutableState<Job?>,
    url: String, title: String, live: Boolean = false, streamId: String = "",
) {
    // New requests are ignored while a check is running, so a double tap launches only one job.
    if (checking.value) return
    checking.value = true
    // The screen at request time is captured so every later step can confirm the user has not
    // moved on.
    val origin = nav.current
    playJob.value = scope.launch {
        try {
            // The account lookup is capped at 4000 ms, and a timeout yields null. Null is handled
            // like "not busy", so the player still opens.
            val info = withTimeoutOrNull(4000) { AccountLookup()(this) }
            // If the user navigated away during the lookup, nothing opens and no dialog appears.
            if (nav.current == origin) {
                if (info == null || !info.allConnectionsBusy) {
                    openPlayer(nav, url, title, live, streamId)
                } else {
                    // Waiting is set before the await and cleared in finally, so the dialog also
                    // closes when the await throws or the job is cancelled.
                    waiting.value = true
                    val free = try {
                        Repo.awaitFreeConnection(4000)
                    } finally {
                        waiting.value = false
                    }
                    // The origin is checked again, because the wait can take up to another 4000
                    // ms.
                    if (nav.current == origin) {
                        if (free) {
                            openPlayer(nav, url, title, live, streamId)
                        } else {
                            // Here info is non-null, since this branch needs allConnectionsBusy.
                            // Missing counts fall back to 0, so the dialog would read "staat 0 …
                            // toe".
                            pending.value = PendingPlay(
                                info.activeConnections ?: 0,
                                info.maxConnections ?: 0,
                                origin,
                            ) { openPlayer(nav, url, title, live, streamId) }
                        }
                    }
                }
            }
        } finally {
            // Released in finally, so a normal finish, a timeout, an exception or a cancellation
            // all let the next request through.
            checking.value = false
        }
    }
}

/**
 * Plays a live channel with its URL from Repo.liveUrl and live set to true. For example, a tile
 * whose epgId is null plays with streamId "", while any other tile passes its own id.
 */
private fun playChannel(
    nav: Navigator, scope: CoroutineScope,
    checking: MutableState<Boolean>,
    waiting: MutableState<Boolean>,
    pending: MutableState<PendingPlay?>,
    playJob: MutableState<Job?>,
    tile: Tile,
) = play(
    nav, scope, checking, waiting, pending, playJob,
    Repo.liveUrl(tile.id),
    tile.name, true,
    // Zonder gids-id geen stream-id meegeven.
    streamId = if (tile.epgId != null) tile.id else "",
)
