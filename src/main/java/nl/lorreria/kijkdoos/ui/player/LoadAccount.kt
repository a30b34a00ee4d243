package nl.lorreria.kijkdoos.ui.player

import nl.lorreria.kijkdoos.data.AccountInfo
import nl.lorreria.kijkdoos.data.Repo

/** Fetches the account info. */
internal suspend fun loadAccount(): AccountInfo? = Repo.account()
