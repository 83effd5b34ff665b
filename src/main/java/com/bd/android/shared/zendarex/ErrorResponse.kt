/*
 * Gson-mapped response body carrying a single error string.
 */
package com.bd.android.shared.zendarex

import com.google.gson.annotations.SerializedName

internal data class ErrorResponse (
    @SerializedName("error") val error: String,
)
