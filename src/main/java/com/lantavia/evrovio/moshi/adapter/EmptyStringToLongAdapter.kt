/*
 * Qualified Moshi adapter for Long? values marked @MaybeEmptyString, which travel in JSON as
 * strings.
 */
package com.lantavia.evrovio.moshi.adapter

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class EmptyStringToLongAdapter {

    @FromJson
    @MaybeEmptyString
    fun fromJson(value: String?): Long? {
        // Null, empty or non-numeric text yields null; e.g. "" and "abc" give null, and "42" gives
        // 42.
        return if (value.isNullOrEmpty()) null else try {
            value.toLong()
        } catch (e: NumberFormatException) {
            null
        }
    }

    @ToJson
    fun toJson(@MaybeEmptyString value: Long?): String? {
        return value?.toString()
    }
}
