/*
 * Gson-mapped error entry holding method, field and value strings.
 */
package com.bd.android.shared.zendarex

import com.google.gson.annotations.SerializedName

internal data class ErrorItem(
    @SerializedName("method") val method: String,
    @SerializedName("field") val field: String,
    @SerializedName("value") val value: String
)
