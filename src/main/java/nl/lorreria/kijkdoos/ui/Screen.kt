/*
 * Lists every destination the navigator can hold; data objects and data classes give value
 * equality, so two screens with equal fields compare equal.
 */
package nl.lorreria.kijkdoos.ui

import nl.lorreria.kijkdoos.data.ContentType
import nl.lorreria.kijkdoos.data.Tile

sealed interface Screen {
  data object Login : Screen
  data object Home : Screen
  data class Items(val type: ContentType, val categoryId: String, val title: String) : Screen
  data class Movie(val id: String) : Screen
  data class Show(val id: String) : Screen
  data class Guide(val channel: Tile) : Screen
  data class Player(val url: String, val title: String, val live: Boolean, val streamId: String) : Screen
}
