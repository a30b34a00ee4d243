package nl.lorreria.kijkdoos.update

/**
 * Een mislukking die we netjes aan de gebruiker kunnen uitleggen.
 * [UpdateFout.melding] is klaar om in beeld te tonen.
 */
class UpdateFout(val melding: String, cause: Throwable? = null) : Exception(melding, cause)
