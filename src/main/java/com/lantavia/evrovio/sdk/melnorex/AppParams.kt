package com.lantavia.evrovio.sdk.melnorex

import rt.SerializedName

/**
 * level is nullable, so callers must handle a missing value.
 */
data class AppParams(
    @SerializedName("level") val level: String?
)
