package json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import org.json.JSONException

/**
 * A JSON object that requests are built in and replies are read from. Getters never throw for a
 * missing key: they give the default (or null); text that is not a JSON object throws
 * JSONException.
 */
class JsonPayload private constructor(private val fields: MutableMap<String, JsonElement>) {

    constructor() : this(LinkedHashMap())

    constructor(text: String?) : this(parseObject(text).toMutableMap())

    internal constructor(obj: JsonObject) : this(obj.toMutableMap())

    fun put(key: String, value: Any?): JsonPayload {
        fields[key] = toElement(value)
        return this
    }

    fun putObject(key: String, value: JsonPayload?): JsonPayload = put(key, value)

    fun putString(key: String, value: String?): JsonPayload = put(key, value)

    fun putInt(key: String, value: Int): JsonPayload = put(key, value)

    /** The value as a JsonPayload (object), JsonArray (array), its text or number, or null. */
    operator fun get(key: String): Any? = fromElement(fields[key])

    fun getObject(key: String): JsonPayload? = (fields[key] as? JsonObject)?.let { JsonPayload(it) }

    fun getArray(key: String): kotlinx.serialization.json.JsonArray? =
        fields[key] as? kotlinx.serialization.json.JsonArray

    fun getStringOrNull(key: String): String? =
        (fields[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content

    fun getString(key: String, default: String = ""): String = getStringOrNull(key) ?: default

    fun safeGetString(key: String): String = getStringOrNull(key) ?: ""

    fun getInt(key: String, default: Int = 0): Int = (fields[key] as? JsonPrimitive)?.intOrNull ?: default

    fun getLong(key: String, default: Long = 0L): Long = (fields[key] as? JsonPrimitive)?.longOrNull ?: default

    fun getBoolean(key: String, default: Boolean = false): Boolean =
        (fields[key] as? JsonPrimitive)?.booleanOrNull ?: default

    internal fun toJsonObject(): JsonObject = JsonObject(fields)

    override fun toString(): String = toJsonObject().toString()

    companion object {
        /** The kotlinx Json that callers decode payload text with. */
        @JvmField
        val json: Json = Json

        internal fun parseObject(text: String?): JsonObject = try {
            json.parseToJsonElement(text ?: throw JSONException("No JSON text")).jsonObject
        } catch (e: IllegalArgumentException) {
            throw JSONException("Not a JSON object: ${e.message}")
        }

        internal fun toElement(value: Any?): JsonElement = when (value) {
            null -> JsonNull
            is JsonElement -> value
            is JsonPayload -> value.toJsonObject()
            is JsonArray -> value.elements
            is String -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            else -> JsonPrimitive(value.toString())
        }

        internal fun fromElement(element: JsonElement?): Any? = when (element) {
            null, JsonNull -> null
            is JsonObject -> JsonPayload(element)
            is kotlinx.serialization.json.JsonArray -> JsonArray(element)
            is JsonPrimitive ->
                if (element.isString) element.content
                else element.booleanOrNull ?: element.longOrNull ?: element.doubleOrNull ?: element.content
        }
    }
}
