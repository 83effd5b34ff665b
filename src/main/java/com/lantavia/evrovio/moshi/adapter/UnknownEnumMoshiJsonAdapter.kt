/*
 * Builds an enum adapter that maps unrecognised JSON strings to a fallback constant and passes
 * JSON null through as null.
 */
package com.lantavia.evrovio.moshi.adapter

import com.squareup.moshi.JsonAdapter

import com.squareup.moshi.adapters.EnumJsonAdapter

internal object UnknownEnumMoshiJsonAdapter {

    fun <T: Enum<T>> create(enumType: Class<T>, unknownValue: T): JsonAdapter<T> {
        return EnumJsonAdapter.create(enumType)
            .withUnknownFallback(unknownValue)
            .nullSafe()
    }
}
