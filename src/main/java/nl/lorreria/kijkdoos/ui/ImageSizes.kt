/*
 * Maps image URLs to TMDB size variants for each UI use.
 */
package nl.lorreria.kijkdoos.ui

/**
 * Group 1 keeps the prefix so only the size segment changes: t/p/original/a.jpg becomes
 * t/p/w342/a.jpg.
 */
private val tmdbSize = Regex("(image\\.tmdb\\.org/t/p/)[^/]+/")

/** Same TMDB image at another size; pass-through if the URL isn't a TMDB image path, null if blank. */
private fun tmdb(url: String?, size: String) = url?.takeIf { it.isNotBlank() }?.replace(tmdbSize, "$1$size/")

fun posterThumb(url: String?) = tmdb(url, "w342")
fun posterTiny(url: String?) = tmdb(url, "w185")
fun stillThumb(url: String?) = tmdb(url, "w500")
fun backdropLarge(url: String?) = tmdb(url, "w1280")
