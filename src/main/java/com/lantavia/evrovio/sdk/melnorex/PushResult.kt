/*
 * Carries the nullable push ID from registration as JSON pushId.
 */
package com.lantavia.evrovio.sdk.melnorex

import com.squareup.moshi.Json

data class PushResult(@Json(name = "pushId") val pushId: String?)
