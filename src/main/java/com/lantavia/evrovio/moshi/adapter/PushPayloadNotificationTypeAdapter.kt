/*
 * Converts PushPayloadNotificationType to and from a bare JSON string: reading hands the string to
 * fromString, and writing emits the value's type property.
 */
package com.lantavia.evrovio.moshi.adapter

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

import com.lantavia.evrovio.model.push.PushPayloadNotificationType

internal class PushPayloadNotificationTypeAdapter : JsonAdapter<PushPayloadNotificationType>() {
    @FromJson
    override fun fromJson(reader: JsonReader): PushPayloadNotificationType {
        // nextString throws when the token is null or not a string; how unrecognised text is
        // mapped is left to fromString.
        return PushPayloadNotificationType.fromString(reader.nextString())
    }

    @ToJson
    override fun toJson(writer: JsonWriter, value: PushPayloadNotificationType?) {
        // A null value writes a JSON null.
        writer.value(value?.type)
    }
}
