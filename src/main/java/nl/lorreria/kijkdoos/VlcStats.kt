package nl.lorreria.kijkdoos

import nl.lorreria.kijkdoos.player.EngineStats
import nl.lorreria.kijkdoos.player.VlcEngine

/** Haalt de statistieken van de VLC-engine op. */
internal suspend fun fetchVlcStats(engine: VlcEngine): EngineStats? = engine.stats()
