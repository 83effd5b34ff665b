/*
 * Moshi adapter that stores a File as its path string; reading builds a File from the string
 * without touching the file system, and writing null emits JSON null.
 */
package com.lantavia.evrovio.moshi.adapter

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import java.io.File

class FileToStringAdapter : JsonAdapter<File>() {

    @FromJson
    override fun fromJson(p0: JsonReader): File {
        return File(p0.nextString())
    }

    @ToJson
    override fun toJson(p0: JsonWriter, p1: File?) {
        p0.value(p1?.path)
    }
}
