/*
 * Moshi adapter that carries a kotlinx.serialization JsonObject through Moshi. On reading, it
 * takes the raw text of the next JSON value and parses it into a tree with a lenient kotlinx Json
 * instance. On writing, it emits each key and then converts the value recursively with JsonWriter
 * calls, mapping primitives, nulls, objects and arrays onto their Moshi counterparts.
 */
package com.lantavia.evrovio.moshi.adapter

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

class KotlinxSerializationJsonObjectAdapter : JsonAdapter<JsonObject>() {
    /**
     * Lenient parsing lets the captured text contain unquoted strings and keys.
     */
    private val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    @FromJson
    override fun fromJson(reader: JsonReader): JsonObject? {
        val token = reader.peek()
        if (token == JsonReader.Token.NULL) {
            reader.nextNull<Any>()
            return null
        }

        // A value that is not an object, such as an array or a number, is skipped and returns
        // null, so the reader stays positioned for the next value.
        if (token != JsonReader.Token.BEGIN_OBJECT) {
            reader.skipValue()
            return null
        }

        // The source spans the complete object, nested members included, and is closed once its
        // text has been read.
        val jsonString = reader.nextSource().use { it.readUtf8() }

        // A parse failure gives an empty object rather than an exception.
        return try {
            json.parseToJsonElement(jsonString).jsonObject
        } catch (e: Exception) {
            JsonObject(emptyMap())
        }
    }

    @ToJson
    override fun toJson(writer: JsonWriter, value: JsonObject?) {
        // A null value is written with writer.nullValue, as JsonNull elements are below.
        if (value == null) {
            writer.nullValue()
            return
        }

        writer.beginObject()
        for ((key, element) in value) {
            writer.name(key)
            writeJsonElement(writer, element)
        }
        writer.endObject()
    }

    /**
     * Recursive writer shared by the top-level object and every nested container; each container
     * branch pairs its begin and end calls.
     */
    private fun writeJsonElement(writer: JsonWriter, element: JsonElement) {
        when (element) {
            is JsonPrimitive -> {
                if (element.isString) {
                    writer.value(element.content)
                } else {
                    // Unquoted content is written as a boolean or number when it parses as one
                    val primitiveValue = element.content
                    when {
                        primitiveValue == "true" -> writer.value(true)
                        primitiveValue == "false" -> writer.value(false)
                        primitiveValue.toDoubleOrNull() != null -> {
                            // A decimal point selects Double, otherwise Long when it fits and Double
                            // if not; e.g. 2.0 is written as a double and 7 as a long.
                            val longValue = primitiveValue.toLongOrNull()
                            if (primitiveValue.contains('.') || longValue == null) {
                                writer.value(primitiveValue.toDouble())
                            } else {
                                writer.value(longValue)
                            }
                        }
                        else -> writer.value(primitiveValue)
                    }
                }
            }
            is JsonNull -> writer.nullValue()
            is JsonObject -> {
                writer.beginObject()
                for ((key, value) in element) {
                    writer.name(key)
                    writeJsonElement(writer, value)
                }
                writer.endObject()
            }
            is JsonArray -> {
                writer.beginArray()
                for (arrayElement in element) {
                    writeJsonElement(writer, arrayElement)
                }
                writer.endArray()
            }
        }
    }
}
