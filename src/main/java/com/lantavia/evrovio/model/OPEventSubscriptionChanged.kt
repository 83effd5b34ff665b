/*
 * Reports a subscription change for an app as an Events subtype for Moshi. It carries an optional
 * status, subscription details, and an error code and message, and every field defaults to null.
 */
package com.lantavia.evrovio.model

import com.squareup.moshi.Json
import com.lantavia.evrovio.sdk.melnorex.SubscriptionInfo
import com.lantavia.evrovio.sdk.melnorex.SubscriptionStatus
import com.lantavia.evrovio.sdk.core.Events

data class OPEventSubscriptionChanged(
    @Json(name = "app_id")
    val appId: String? = null,
    val status: SubscriptionStatus? = null,
    @Json(name = "subscription_info")
    val subscriptionInfo: SubscriptionInfo? = null,
    @Json(name = "error_code")
    val errorCode: String? = null,
    @Json(name = "error_message")
    val errorMessage: String? = null
) : Events()
