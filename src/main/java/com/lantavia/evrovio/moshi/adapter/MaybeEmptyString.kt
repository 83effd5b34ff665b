package com.lantavia.evrovio.moshi.adapter

import com.squareup.moshi.JsonQualifier
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Runtime-retained Moshi qualifier that selects EmptyStringToLongAdapter for the Long? values it
 * annotates.
 */
@JsonQualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class MaybeEmptyString
