/*
 * Parses a body into a JSON tree with the shared XtreamClient.json and turns any parse failure
 * into an XtreamException.
 */
package nl.lorreria.kijkdoos.data

import kotlinx.serialization.json.JsonElement

// Een antwoord dat geen JSON is wordt een nette XtreamException.
internal fun parseRootJson(body: String): JsonElement = try {
    XtreamClient.json.parseToJsonElement(body)
} catch (e: Exception) {
    throw XtreamException("Onverwachte reactie van de server (geen JSON)")
}
