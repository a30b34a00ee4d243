package nl.lorreria.kijkdoos.player

/** Technical stream/playback figures. */
data class EngineStats(
    // video
    val width: Int,
    val height: Int,
    val frameRate: Double,
    val videoCodecName: String?,
    val videoCodecDescription: String?,
    val videoBitrate: Int,
    // audio
    val audioCodecName: String?,
    val audioCodecDescription: String?,
    val audioChannels: Int,
    val audioRate: Int,
    val audioBitrate: Int,
    // throughput (bytes/sec)
    val inputBytesPerSec: Double,
    val demuxBytesPerSec: Double,
    // counters
    val decodedVideo: Int,
    val displayed: Int,
    val lost: Int,
    val audioLost: Int,
    val corrupted: Int,
)
