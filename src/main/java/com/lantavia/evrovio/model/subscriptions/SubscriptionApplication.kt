package com.lantavia.evrovio.model.subscriptions

import bv.g_2

/**
 * Holds a single app identifier, annotated under the name "app_id".
 */
data class SubscriptionApplication(@g_2(name = "app_id") val appId: String)
