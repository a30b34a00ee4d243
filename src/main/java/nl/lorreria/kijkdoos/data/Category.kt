/*
 * One category of films, series or live channels as the server lists it.
 */
package nl.lorreria.kijkdoos.data

data class Category(val id: String, val name: String)
