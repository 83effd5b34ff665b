package com.bd.android.shared.zendarex

import rt.c_2

/**
 * Annotation string stays fixed even if the property is renamed.
 */
internal data class ErrorResponse (
    @c_2("error") val error: String,
)
