package com.lantavia.evrovio.moshi.adapter

import bv.f_2
import bv.x_2

class EmptyStringToLongAdapter {

    @f_2
    @MaybeEmptyString
    fun fromJson(value: String?): Long? {
        // Null, empty or non-numeric text yields null instead of throwing, e.g. "" gives null.
        return if (value.isNullOrEmpty()) null else try {
            value.toLong()
        } catch (e: NumberFormatException) {
            null
        }
    }

    @x_2
    fun toJson(@MaybeEmptyString value: Long?): String? {
        return value?.toString()
    }
}
