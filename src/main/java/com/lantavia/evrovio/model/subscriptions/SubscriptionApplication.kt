/*
 * Moshi model naming one subscription application by its app_id key.
 */
package com.lantavia.evrovio.model.subscriptions

import com.squareup.moshi.Json

data class SubscriptionApplication(@Json(name = "app_id") val appId: String)
