/*
 * Small helpers for the JSON files the app keeps on disk: parsing, reading fields of an object
 * (an empty string counts as absent), writing through a temporary file, and moving a broken file
 * aside.
 */
package nl.lorreria.kijkdoos.data

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object JsonUtil {
    fun parse(text: String): JsonElement = Json.parseToJsonElement(text)

    /** The objects of a JSON array; anything else is an error. */
    fun objects(e: JsonElement): List<JsonObject> =
        (e as? JsonArray ?: throw IllegalArgumentException("geen JSON-array")).filterIsInstance<JsonObject>()

    fun str(o: JsonObject, key: String): String? =
        (o[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotEmpty() }

    fun req(o: JsonObject, key: String): String = str(o, key) ?: throw IllegalArgumentException("veld $key ontbreekt")

    fun long(o: JsonObject, key: String): Long = str(o, key)?.toLongOrNull() ?: 0L

    fun int(o: JsonObject, key: String): Int = str(o, key)?.toIntOrNull() ?: 0

    /** Writes [text] to a temporary file beside [f] and moves it over [f]; [sync] forces it to disk first. */
    fun atomicWrite(f: File, text: String, sync: Boolean = true) {
        f.parentFile?.mkdirs()
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.outputStream().use { out ->
            out.write(text.toByteArray(Charsets.UTF_8))
            if (sync) out.fd.sync()
        }
        try {
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: java.nio.file.AtomicMoveNotSupportedException) {
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /** Moves an unreadable file aside as NAME.corrupt so that the next start begins empty. */
    fun quarantine(f: File) {
        try {
            if (f.exists()) Files.move(f.toPath(), File(f.parentFile, f.name + ".corrupt").toPath(), StandardCopyOption.REPLACE_EXISTING)
        } catch (_: Exception) {
            f.delete()
        }
    }
}
