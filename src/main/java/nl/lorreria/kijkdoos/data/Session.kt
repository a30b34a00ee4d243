/*
 * Keeps a server together with the username and password for it.
 */
package nl.lorreria.kijkdoos.data

data class Session(val server: String, val username: String, val password: String)
