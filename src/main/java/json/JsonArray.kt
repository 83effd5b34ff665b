package json

import kotlinx.serialization.json.jsonObject

/** A JSON array of objects, read by index as JsonPayload. */
class JsonArray internal constructor(internal val elements: kotlinx.serialization.json.JsonArray) {

    constructor(text: String) : this(parseArray(text))

    fun size(): Int = elements.size

    fun get(index: Int): JsonPayload = JsonPayload(elements[index].jsonObject)

    override fun toString(): String = elements.toString()

    private companion object {
        fun parseArray(text: String): kotlinx.serialization.json.JsonArray = try {
            JsonPayload.json.parseToJsonElement(text) as kotlinx.serialization.json.JsonArray
        } catch (e: IllegalArgumentException) {
            throw org.json.JSONException("Not a JSON array: ${e.message}")
        } catch (e: ClassCastException) {
            throw org.json.JSONException("Not a JSON array")
        }
    }
}
