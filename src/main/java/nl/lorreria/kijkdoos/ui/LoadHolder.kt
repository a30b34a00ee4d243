/*
 * Pairs a load state with a callback that retries the load.
 */
package nl.lorreria.kijkdoos.ui

class LoadHolder<T>(state: Load<T>, val retry: () -> Unit) {
    val state: Load<T> = state
}
