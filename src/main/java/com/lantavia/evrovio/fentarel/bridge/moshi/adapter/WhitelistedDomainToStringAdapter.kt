/*
 * Converts a WhitelistedDomain to and from a JSON object with domain and timeout keys; fromJson
 * reads the timeout as a string and parses it, while toJson writes it as a number.
 */
package com.lantavia.evrovio.fentarel.bridge.moshi.adapter

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

import com.lantavia.evrovio.bridge.sdkmodules.moshi.adapter.OptionalMoshiAdapter
import com.lantavia.webprotectiondns.sdk.commands.WhitelistedDomain

class WhitelistedDomainToStringAdapter : JsonAdapter<WhitelistedDomain>(),
    OptionalMoshiAdapter {

    @FromJson
    override fun fromJson(json: JsonReader): WhitelistedDomain {
        json.beginObject()
        // Absent keys leave domain empty and timeout at Long.MAX_VALUE (never expires), the
        // model's default. Unknown keys are skipped.
        var domain = ""
        var timeout: Long = Long.MAX_VALUE
        while (json.hasNext()) {
            val name = json.nextName()
            if ("domain" == name) {
                domain = json.nextString()
            } else if ("timeout" == name) {
                // A value that is not a whole number makes toLong throw NumberFormatException; a
                // bare JSON number is also accepted, because nextString returns a number token in
                // its string form.
                timeout = json.nextString().toLong()
            } else {
                json.skipValue()
            }
        }
        json.endObject()
        return WhitelistedDomain(domain, timeout)
    }

    @ToJson
    override fun toJson(writer: JsonWriter, value: WhitelistedDomain?) {
        writer.beginObject()
        // If value is null, null is passed for both the domain and the timeout.
        writer.name("domain").value(value?.domain)
        writer.name("timeout").value(value?.timeout)
        writer.endObject()
    }
}
