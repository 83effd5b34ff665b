package json

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** Checks that text parses as a JSON object or a JSON array. */
object JsonPayloadUtils {
    @JvmStatic
    fun isJsonObject(text: String?): Boolean = parse(text) is JsonObject

    @JvmStatic
    fun isJsonArray(text: String?): Boolean = parse(text) is JsonArray

    private fun parse(text: String?) = try {
        text?.let { JsonPayload.json.parseToJsonElement(it) }
    } catch (e: IllegalArgumentException) {
        null
    }
}
