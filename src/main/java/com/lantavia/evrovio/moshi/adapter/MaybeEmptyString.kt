package com.lantavia.evrovio.moshi.adapter

import bv.j_2
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * Applied to EmptyStringToLongAdapter's methods, where empty text reads as null.
 */
@j_2
@Retention(AnnotationRetention.RUNTIME)
annotation class MaybeEmptyString
