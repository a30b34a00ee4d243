package nl.lorreria.kijkdoos.ui

/** Kind of a guide programme: past (playable or not), now, or future. */
internal enum class ProgramKind { PAST_PLAYABLE, PAST, NOW, FUTURE }
