/*
 * Moshi adapter that maps PushPayloadEventType to and from a JSON string: reading passes the text
 * to the companion's fromString, and writing emits the type property, or JSON null for a null
 * value.
 */
package com.lantavia.evrovio.moshi.adapter

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import com.lantavia.evrovio.model.push.PushPayloadEventType

class PushPayloadEventTypeAdapter : JsonAdapter<PushPayloadEventType>() {
    @FromJson
    override fun fromJson(p0: JsonReader): PushPayloadEventType {
        return PushPayloadEventType.Companion.fromString(p0.nextString())
    }

    @ToJson
    override fun toJson(p0: JsonWriter, p1: PushPayloadEventType?) {
        p0.value(p1?.type)
    }
}
