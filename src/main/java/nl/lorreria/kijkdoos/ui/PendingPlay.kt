package nl.lorreria.kijkdoos.ui

/** A held-back play request: the active and maximum counts, the screen it came from, and the action that starts it. */
internal class PendingPlay(
  val active: Int,
  val max: Int,
  val origin: Screen,
  val go: () -> Unit,
)
