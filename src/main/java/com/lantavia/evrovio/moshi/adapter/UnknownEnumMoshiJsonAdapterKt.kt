/*
 * Adds a Moshi.Builder extension that registers the fallback enum adapter for the reified enum
 * class T.
 */
@file:JvmName("UnknownEnumMoshiJsonAdapterKt")

package com.lantavia.evrovio.moshi.adapter

import com.squareup.moshi.Moshi

internal inline fun <reified T : Enum<T>> Moshi.Builder.addFallbackEnumJsonAdapter(unknownValue: T): Moshi.Builder {
    return add(
        T::class.java, UnknownEnumMoshiJsonAdapter.create(T::class.java, unknownValue)
    )
}
