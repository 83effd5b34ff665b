/*
 * Moshi adapter that bridges Gson's JsonObject. Reading hands the raw text of the next JSON value
 * to a new Gson instance, and writing copies the object's toString output into the stream as a raw
 * value.
 */
package com.lantavia.evrovio.moshi.adapter

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import com.google.gson.Gson
import com.google.gson.JsonObject

class MoshiGsonObjectAdapter : JsonAdapter<JsonObject>() {

    @FromJson
    override fun fromJson(p0: JsonReader): JsonObject? {
        val jsonObject = p0.nextSource().use { it.readUtf8() }
        val gson = Gson()

        return gson.fromJson(jsonObject, JsonObject::class.java)
    }

    @ToJson
    override fun toJson(p0: JsonWriter, p1: JsonObject?) {
        if (p1 == null) {
            p0.nullValue()
        } else {
            // valueSink writes the text verbatim, so it must already be JSON, which is what Gson's
            // toString produces.
            p0.valueSink().use { it.writeUtf8(p1.toString()) }
        }
    }
}
