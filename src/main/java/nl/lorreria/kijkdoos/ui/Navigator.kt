/*
 * Holds the screen back stack as Compose-observable entries with unique ids, reports each removed
 * entry through onDropped, and stamps every change so settling can tell recent navigation.
 */
package nl.lorreria.kijkdoos.ui

import androidx.compose.runtime.mutableStateListOf

class Navigator(start: Screen) {
  /** Called with the id of every back-stack entry that gets dropped. */
  var onDropped: (Long) -> Unit = {}

  class Entry(val id: Long, val screen: Screen)

  private var counter = 0L
  /**
   * Ids start at 0 and rise by one per entry, never repeating.
   */
  private val entries = mutableStateListOf(Entry(counter++, start))

  val stack: List<Screen> get() = entries.map { it.screen }
  val currentEntry: Entry get() = entries.last()
  val current: Screen get() = entries.last().screen

  /**
   * True for 350 ms after the back-stack changes; a new navigator starts out already settled.
   */
  private var changedAt = System.nanoTime() - 10_000_000_000L
  val settling: Boolean get() = System.nanoTime() - changedAt < 350_000_000L

  fun go(s: Screen, replace: Boolean = false) {
    if (replace) onDropped(entries.removeAt(entries.lastIndex).id)
    entries.add(Entry(counter++, s))
    changedAt = System.nanoTime()
  }

  fun back(from: Entry? = null) {
    if (from != null && from != entries.last()) return   // request from an entry that is no longer on top
    // The root entry is never popped, and then settling is not restarted.
    if (entries.size > 1) {
      onDropped(entries.removeAt(entries.lastIndex).id)
      changedAt = System.nanoTime()
    }
  }

  fun reset(s: Screen) {
    val old = entries.toList()
    entries.clear()
    entries.add(Entry(counter++, s))
    // Dropped ids are reported after the new entry is in place, bottom of the stack first.
    old.forEach { onDropped(it.id) }
    changedAt = System.nanoTime()
  }
}
