/*
 * Builds a suspend block that reloads the account lists, then force-refreshes the newest movies
 * and series, and clears the refreshing flag on every outcome.
 */
package nl.lorreria.kijkdoos.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import nl.lorreria.kijkdoos.data.ContentType
import nl.lorreria.kijkdoos.data.Repo

internal fun accountRefresh(
    onRefreshed: () -> Unit,
    refreshing: MutableState<Boolean>,
    refreshMessage: MutableState<String>,
): suspend CoroutineScope.() -> Unit = {
    try {
        Repo.refreshLists()
        // The callback runs before the newest fetches. If one of those fetches fails, the callback
        // has still run but the failure message is shown.
        onRefreshed()
        // Nieuw-sectie bij film/serie vers ophalen.
        Repo.newest(ContentType.MOVIES, force = true)
        Repo.newest(ContentType.SERIES, force = true)
        // The success text is set only after both newest fetches return.
        refreshing.value = false
        refreshMessage.value = "Lijsten bijgewerkt"
    } catch (e: CancellationException) {
        // UI-state opruimen en de coroutine-cancel laten doorlopen
        refreshing.value = false
        // This catch comes before Exception because CancellationException is a subclass of it.
        // Rethrowing keeps the coroutine cancelled instead of showing a failure.
        throw e
    } catch (e: Exception) {
        refreshing.value = false
        refreshMessage.value = "Verversen mislukt: ${e.message}"
    } catch (e: Throwable) {
        // Errors that are not exceptions still reset the flag, then propagate.
        refreshing.value = false
        throw e
    }
}
