/*
 * Models a load as pending, a value, or an error message.
 */
package nl.lorreria.kijkdoos.ui

/** State of an asynchronous load. */
sealed interface Load<out T> {
    data object Loading : Load<Nothing>
    data class Ok<T>(val value: T) : Load<T>
    data class Err(val message: String) : Load<Nothing>
}
