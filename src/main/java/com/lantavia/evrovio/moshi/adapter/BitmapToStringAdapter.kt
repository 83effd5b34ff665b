/*
 * Moshi adapter that stores a Bitmap as a JSON string, converting both ways through the encode and
 * decode extensions in BitmapToStringConverter's scope; JSON null maps to a null Bitmap.
 */
package com.lantavia.evrovio.moshi.adapter

import android.graphics.Bitmap
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import com.lantavia.evrovio.util.BitmapToStringConverter

class BitmapToStringAdapter : JsonAdapter<Bitmap>() {

    @FromJson
    override fun fromJson(reader: JsonReader): Bitmap? {
        // The null token has to be consumed so that the reader moves past it.
        if (reader.peek() == JsonReader.Token.NULL) return reader.nextNull<Bitmap>()
        val encoded = reader.nextString()
        return with(BitmapToStringConverter) { encoded.decode() }
    }

    @ToJson
    override fun toJson(writer: JsonWriter, bitmap: Bitmap?) {
        writer.value(bitmap?.let { with(BitmapToStringConverter) { it.encode() } })
    }
}
