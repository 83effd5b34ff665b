package com.lantavia.evrovio.model.subscriptions

import bv.g_2
import com.lantavia.evrovio.sdk.melnorex.SubscriptionStatus

/**
 * Property names differ from the annotated names, e.g. maxSlots is annotated "slots".
 */
data class Subscription(
    @g_2(name = "slots") val maxSlots: Int,
    @g_2(name = "active_slots") val activeSlots: Int,
    @g_2(name = "status") val status: SubscriptionStatus,
    @g_2(name = "applications") val applications: List<SubscriptionApplication>
)
