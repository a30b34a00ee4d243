/*
 * Calls Repo.account() once per invocation.
 */
package nl.lorreria.kijkdoos.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import nl.lorreria.kijkdoos.data.AccountInfo
import nl.lorreria.kijkdoos.data.Repo

/* Loads the account info; null when the lookup fails, while cancellation is rethrown. */
internal class AccountLookup {
  suspend operator fun invoke(scope: CoroutineScope): AccountInfo? =
    try {
      Repo.account()
    } catch (e: CancellationException) {
      throw e
    } catch (_: Exception) {
      null
    }
}
