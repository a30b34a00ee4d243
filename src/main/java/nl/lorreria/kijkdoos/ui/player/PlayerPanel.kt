package nl.lorreria.kijkdoos.ui.player

/** Which player panel is open, if any. */
enum class PlayerPanel { None, Menu, Info, Tracks, Cast }
