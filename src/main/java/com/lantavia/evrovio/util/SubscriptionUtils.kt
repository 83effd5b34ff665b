/*
 * Checks whether any subscription grants a service. A subscription qualifies when it is ACTIVE,
 * has a free slot unless shouldCheckMaxSlots is false, and lists an application whose appId starts
 * with the service key. The loop stops at the first match, and the outcome is logged.
 */
package com.lantavia.evrovio.util

import com.bd.android.shared.extensions.isNotNullOrEmpty
import com.lantavia.evrovio.model.subscriptions.Subscription
import com.lantavia.evrovio.sdk.melnorex.SubscriptionStatus

object SubscriptionUtils {

    const val SECUREPASS = "securepass"
    const val BMS = "bms"
    const val IOT_SEC_ROUTER_VPN = "iotsec_router_vpn"
    const val IOT_SEC_NCC_POLICIES = "iotsec_ncc_policies"
    const val DATAPRIVACY = "dataprivacy"

    fun checkIsSubscriptionActive(target: String, subscriptions: List<Subscription>, partnerId: String? = null, shouldCheckMaxSlots: Boolean = true): Boolean {
        // With partnerId "p1" and target "bms" the key is "p1.bms", while a null or empty
        // partnerId leaves "bms".
        val checkService = if(partnerId.isNotNullOrEmpty()) "$partnerId.$target" else target
        var isSubscriptionEligible = false
        for (subscription in subscriptions) {
            // A subscription with activeSlots 3 of maxSlots 3 counts as full and is skipped.
            if (subscription.status == SubscriptionStatus.ACTIVE && (!shouldCheckMaxSlots || subscription.activeSlots < subscription.maxSlots)) {
                val applications = subscription.applications
                if(!applications.isNullOrEmpty()) {
                    // The value is overwritten for each subscription, but break keeps the first
                    // true. An empty list leaves it false.
                    isSubscriptionEligible = applications.any { it.appId.startsWith(checkService)  }
                    if (isSubscriptionEligible) {
                        break
                    }
                }
            }
        }
        if(!isSubscriptionEligible) {
            DebugLogger.i("$PLUGIN_TAG checkIsSubscriptionActive", "subscription $target doesn't comply with requirements")
        } else {
            DebugLogger.i("$PLUGIN_TAG checkIsSubscriptionActive", "subscription $target found and eligible")
        }
        return isSubscriptionEligible
    }
}
