package com.bd.android.shared.zendarex

import rt.c_2

/**
 * Annotation strings stay fixed even if a property is renamed.
 */
internal data class ErrorItem(
    @c_2("method") val method: String,
    @c_2("field") val field: String,
    @c_2("value") val value: String
)
