/*
 * Gson adapter for error data that reads either a bare string or a JSON object. A string becomes
 * the message of a new Data, and an object is handed to the injected Gson. The gson field is
 * lateinit, so it must be set through the secondary constructor or assigned before read or write
 * runs.
 */
package com.lantavia.karma.http.response

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class ErrorDataAdapter() : TypeAdapter<ResponseBody.ErrorResponse.Data>() {

    lateinit var gson: Gson

    constructor(gson: Gson) : this() {
        this.gson = gson
    }

    // Error data arrives either as a plain message string or as a full object
    override fun read(reader: JsonReader?): ResponseBody.ErrorResponse.Data = when (reader?.peek()) {
        JsonToken.STRING -> ResponseBody.ErrorResponse.Data().apply { message = reader.nextString() }
        JsonToken.BEGIN_OBJECT -> gson.fromJson(reader, ResponseBody.ErrorResponse.Data::class.java)
        else -> ResponseBody.ErrorResponse.Data()
    }

    override fun write(out: JsonWriter?, data: ResponseBody.ErrorResponse.Data?) {
        // Writes the Data's JSON text as one string value rather than as a nested object, and does
        // nothing when the writer is null.
        out?.apply { value(gson.toJson(data)) }
    }
}
