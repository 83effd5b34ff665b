/*
 * Carries a single nullable level string, read from the JSON key "level".
 */
package com.lantavia.evrovio.sdk.melnorex

import com.google.gson.annotations.SerializedName

data class AppParams(
    @SerializedName("level") val level: String?
)
