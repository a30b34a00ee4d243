/*
 * Stores tile and category lists as JSON arrays of short-keyed objects, one file per key inside
 * the given directory. Reads and writes run on the IO dispatcher, and both readers pass through
 * the same freshness check on the file's modification time. Errors are swallowed: a failed read
 * returns null and a failed write leaves nothing, so callers just fetch again.
 */
package nl.lorreria.kijkdoos.data

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Disk cache for parsed content tiles and categories. One file per key; its modification time
 *  gives freshness, and a disk entry older than [maxAgeMs] is treated as absent so the caller re-fetches. */
class DiskCache(private val dir: File) {
    private val maxAgeMs = 6L * 60L * 60L * 1000L   // 6 hours

    /**
     * Characters other than letters, digits, underscore and hyphen become underscores, so key
     * "vod/12" maps to cache_vod_12.json; the cache_ prefix is what clear() matches.
     */
    private fun file(key: String): File = File(dir, "cache_${key.replace(Regex("[^A-Za-z0-9_-]"), "_")}.json")

    /**
     * File.lastModified returns 0 for a missing file, so callers see 0 when nothing is cached.
     */
    fun modifiedAt(key: String): Long = file(key).lastModified()
    private fun fresh(f: File): Boolean = f.exists() && System.currentTimeMillis() - f.lastModified() < maxAgeMs

    suspend fun readTiles(key: String): List<Tile>? = withContext(Dispatchers.IO) {
        val f = file(key)
        if (!fresh(f)) return@withContext null
        try {
            JsonUtil.objects(JsonUtil.parse(f.readText())).map {
                // Keys i, n, m, r, a, e, d follow Tile's constructor order and must match the keys
                // used in writeTiles.
                Tile(JsonUtil.req(it, "i"), JsonUtil.req(it, "n"), JsonUtil.str(it, "m"), JsonUtil.str(it, "r"),
                    JsonUtil.long(it, "a"), JsonUtil.str(it, "e"), JsonUtil.int(it, "d"))
            }
        } catch (_: Exception) { null }
    }

    suspend fun writeTiles(key: String, tiles: List<Tile>) = withContext(Dispatchers.IO) {
        try {
            val arr = JsonArray(tiles.map {
                JsonObject(
                    mapOf(
                        "i" to JsonPrimitive(it.id), "n" to JsonPrimitive(it.name),
                        "m" to JsonPrimitive(it.image ?: ""), "r" to JsonPrimitive(it.rating ?: ""),
                        "a" to JsonPrimitive(it.added), "e" to JsonPrimitive(it.epgId ?: ""),
                        "d" to JsonPrimitive(it.archiveDays),
                    )
                )
            })
            JsonUtil.atomicWrite(file(key), arr.toString(), false)
        } catch (_: Exception) { }
    }

    suspend fun readCategories(key: String): List<Category>? = withContext(Dispatchers.IO) {
        val f = file(key)
        if (!fresh(f)) return@withContext null
        try {
            JsonUtil.objects(JsonUtil.parse(f.readText())).map {
                Category(JsonUtil.req(it, "i"), JsonUtil.req(it, "n"))
            }
        } catch (_: Exception) { null }
    }

    suspend fun writeCategories(key: String, cats: List<Category>) = withContext(Dispatchers.IO) {
        try {
            val arr = JsonArray(cats.map {
                JsonObject(mapOf("i" to JsonPrimitive(it.id), "n" to JsonPrimitive(it.name)))
            })
            JsonUtil.atomicWrite(file(key), arr.toString(), false)
        } catch (_: Exception) { }
    }

    fun clear() {
        // listFiles returns null when the directory is absent, so clearing then does nothing.
        dir.listFiles { f -> f.name.startsWith("cache_") }?.forEach { it.delete() }
    }
}
