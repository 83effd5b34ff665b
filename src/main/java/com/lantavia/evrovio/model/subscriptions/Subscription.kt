/*
 * Moshi model of a subscription read from snake_case JSON keys: slot capacity, slots in use,
 * status and the linked applications.
 */
package com.lantavia.evrovio.model.subscriptions

import com.squareup.moshi.Json
import com.lantavia.evrovio.sdk.melnorex.SubscriptionStatus

data class Subscription(
    @Json(name = "slots") val maxSlots: Int,
    @Json(name = "active_slots") val activeSlots: Int,
    @Json(name = "status") val status: SubscriptionStatus,
    @Json(name = "applications") val applications: List<SubscriptionApplication>
)
