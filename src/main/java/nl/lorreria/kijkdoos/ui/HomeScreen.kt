/*
 * Home screen: a tab row over HomeUiState.tab. Tabs 0-2 show the HomeFeed of films, series and
 * live TV, tab 3 the favourites and tab 4 the account with list refresh, updates and log out.
 */
package nl.lorreria.kijkdoos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import nl.lorreria.kijkdoos.data.AccountInfo
import nl.lorreria.kijkdoos.data.Category
import nl.lorreria.kijkdoos.data.ContentType
import nl.lorreria.kijkdoos.data.Repo
import nl.lorreria.kijkdoos.data.Tile
import nl.lorreria.kijkdoos.ui.theme.Lux

/**
 * Draws a tab row over home.tab and the body for the chosen tab. The labels are the ContentType
 * labels in declaration order followed by two fixed tabs, so indices 3 and 4 hold only while there
 * are exactly three content types. Feed state and search text are read from and written to
 * HomeUiState per type.
 */
@Composable
fun HomeScreen(
    home: HomeUiState,
    onOpenCategory: (ContentType, Category) -> Unit,
    onOpenTile: (ContentType, Tile) -> Unit,
    onPlayChannel: (Tile) -> Unit,
    onPlay: (String, String) -> Unit,
    onOpenGuide: (Tile) -> Unit,
    onLogout: () -> Unit,
) {
    Column(Modifier.fillMaxSize().background(Lux.black)) {
        // A tab click writes home.tab, which both this row and the when below read.
        PrimaryTabRow(home.tab, containerColor = Lux.black) {
            (ContentType.entries.map { it.label } + listOf("Favorieten", "Account")).forEachIndexed { i, label ->
                Tab(home.tab == i, { home.tab = i }, text = { Text(label) })
            }
        }
        when (home.tab) {
            3 -> FavoritesTab(onOpenTile, onPlayChannel, onOpenGuide)
            4 -> AccountTab(home, onLogout)
            else -> {
                // The tab index doubles as the content type's position in ContentType.entries.
                val type = ContentType.entries[home.tab]
                // Keyed per type, so the feed's own remembered state (the UHD filter) starts fresh per tab.
                key(type) {
                    // The query defaults to an empty string for a type with no entry, and edits
                    // are written back to home.queries[type]. The zap callback builds a
                    // ZapChannelAction for the tapped list and tile and calls it at once.
                    HomeFeed(
                        type, home.feedState(type), home.queries[type] ?: "", { home.queries[type] = it },
                        { onOpenCategory(type, it) }, { onOpenTile(type, it) }, onPlay,
                        { list, t -> ZapChannelAction(list, onPlayChannel, t)() }, onOpenGuide, home,
                    )
                }
            }
        }
    }
}

@Composable
private fun FavoritesTab(onOpenTile: (ContentType, Tile) -> Unit, onPlayChannel: (Tile) -> Unit, onOpenGuide: (Tile) -> Unit) {
    // Favourites are read from Repo on each composition and filtered by type. Live channels become
    // list rows at the end, below the poster strips of films and series.
    val channels = Repo.favorites.filter { it.type == ContentType.LIVE }
    LazyColumn(Modifier.fillMaxSize()) {
        // Shown only when there are no favourites of any type.
        if (Repo.favorites.isEmpty()) item { SectionHeader("Nog geen favorieten") }
        for (type in listOf(ContentType.MOVIES, ContentType.SERIES)) {
            val favs = Repo.favorites.filter { it.type == type }
            // A type gets its header and strip only if it has favourites.
            if (favs.isNotEmpty()) item {
                SectionHeader(type.label)
                val content = FavoritesItemContent(favs, onOpenTile, type)
                ArrowRow(contentPadding = PaddingValues(horizontal = 28.dp), spacing = 16.dp) {
                    items(favs.size) { with(content) { invoke(it) } }
                }
            }
        }
        if (channels.isNotEmpty()) item { SectionHeader("Zenders") }
        // The same channel list is passed as both list arguments, and the result is called with
        // the item scope and the index.
        items(channels.size) { FavoriteChannelItem(channels, channels, onPlayChannel, onOpenGuide)(this, it) }
    }
}

@Composable
private fun AccountTab(home: HomeUiState, onLogout: () -> Unit) {
    val scope = rememberCoroutineScope()
    // refreshing disables the refresh button and changes its label while a refresh runs;
    // refreshMessage holds the text shown under the button, empty meaning none.
    val refreshing = remember { mutableStateOf(false) }
    val refreshMessage = remember { mutableStateOf("") }
    // With no keys, the lookup runs once while this tab stays composed. Its result is wrapped in
    // Ok even when it is null, so Loading means still busy and Ok(null) means no data came back.
    val account = produceState<Load<AccountInfo?>>(Load.Loading) { value = Load.Ok(AccountLookup()(this)) }.value
    Column(Modifier.padding(28.dp).widthIn(max = 720.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Account", color = Lux.text, style = MaterialTheme.typography.titleLarge)
        val a = (account as? Load.Ok)?.value
        when {
            account !is Load.Ok -> Text("Accountgegevens laden…", color = Lux.textMuted)
            a == null -> Text("Accountgegevens zijn nu niet op te halen.", color = MaterialTheme.colorScheme.error)
            else -> {
                Text("Status: ${a.status}", color = Lux.text)
                // expires is in epoch seconds and is multiplied by 1000 for Date; a null expiry is
                // shown as onbeperkt.
                val until = a.expires?.let { SimpleDateFormat("d MMMM yyyy", Locale.forLanguageTag("nl-NL")).format(Date(it * 1000)) }
                Text("Geldig tot: ${until ?: "onbeperkt"}", color = Lux.text)
                // A missing active count shows as 0 and a missing maximum as a question mark.
                Text("Verbindingen: ${a.activeConnections ?: 0} van ${a.maxConnections ?: "?"} in gebruik", color = Lux.text)
                a.message?.takeIf { it.isNotBlank() }?.let { Text(it, color = Lux.textMuted) }
            }
        }
        // The flag is set before the launch, so the button disables on the same click.
        // accountRefresh receives the list-clearing callback and both holders.
        OutlinedButton(onClick = {
            refreshing.value = true
            scope.launch(block = accountRefresh({ home.clearLists() }, refreshing, refreshMessage))
        }, enabled = !refreshing.value) { Text(if (refreshing.value) "Lijsten verversen…" else "Lijsten verversen") }
        if (refreshMessage.value.isNotEmpty()) Text(refreshMessage.value, color = Lux.textMuted)
        HorizontalDivider(color = Lux.line)
        UpdateSectie()
        HorizontalDivider(color = Lux.line)
        // Repo is logged out first, and only then is the caller told to leave the screen.
        Button(onClick = { Repo.logout(); onLogout() }) { Text("Uitloggen") }
    }
}
