/*
 * Keeps string, boolean and number settings in an in-memory map guarded by a single lock. The map
 * is loaded once from a JSON object file and rewritten whole after each change. Reads go straight
 * to the map, and entries in the file that are not primitives are dropped on load.
 */
package nl.lorreria.kijkdoos.data

import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Simple typed key-value store backed by a JSON file.
 */
class Prefs(private val file: File) {
    private val lock = Any()
    private val map = LinkedHashMap<String, JsonPrimitive>()

    init {
        try {
            if (file.exists()) {
                (JsonUtil.parse(file.readText()) as? JsonObject)?.forEach { (k, v) ->
                    if (v is JsonPrimitive) map[k] = v
                }
            }
        } catch (e: Exception) {
            // If the file can't be read or parsed, it goes to quarantine and any entries copied so
            // far are discarded, so the store starts empty.
            JsonUtil.quarantine(file)
            map.clear()
        }
    }

    /**
     * The default also covers a stored JSON null.
     */
    fun getString(key: String, default: String? = null): String? = synchronized(lock) {
        map[key]?.contentOrNull
    } ?: default

    fun getBoolean(key: String, default: Boolean): Boolean = synchronized(lock) {
        map[key]?.booleanOrNull
    } ?: default

    fun getLong(key: String, default: Long): Long = synchronized(lock) {
        map[key]?.longOrNull
    } ?: default

    /**
     * A stored Long outside Int range is truncated, so 4294967297 reads as 1.
     */
    fun getInt(key: String, default: Int): Int = getLong(key, default.toLong()).toInt()

    private fun put(key: String, v: JsonPrimitive) {
        synchronized(lock) {
            // An equal value skips the disk write.
            if (map[key] == v) return
            map[key] = v
            write()
        }
    }

    fun putString(key: String, value: String) = put(key, JsonPrimitive(value))
    fun putBoolean(key: String, value: Boolean) = put(key, JsonPrimitive(value))
    fun putLong(key: String, value: Long) = put(key, JsonPrimitive(value))
    fun putInt(key: String, value: Int) = put(key, JsonPrimitive(value))

    fun remove(vararg keys: String) {
        synchronized(lock) {
            var changed = false
            keys.forEach { if (map.remove(it) != null) changed = true }
            if (changed) write()
        }
    }

    private fun write() {
        // Write failures are ignored; the in-memory values stay current.
        try {
            JsonUtil.atomicWrite(file, JsonObject(map.toMap()).toString())
        } catch (e: Exception) {
        }
    }
}
