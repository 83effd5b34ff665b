/*
 * Turns the products held by the subscription manager into a set of active feature names and
 * pushes that set to registered modules when it changes. For an EvroVio product, each valid
 * subscription's short app ID is looked up in a fixed feature map. VPN and NCC instead get a lite
 * or full feature chosen by their subscription level. Other hosts take the features stored on
 * their own app ID's subscription. updateFeaturesState compares the result with cachedFeatures and
 * broadcasts through ModulesManager only when they differ.
 */
package com.lantavia.evrovio.sdk.core

import androidx.annotation.VisibleForTesting
import com.bd.android.connect.subscriptions.SubscriptionManager
import com.bd.android.shared.logging.FileLogging
import com.lantavia.evrovio.sdk.melnorex.SubscriptionApi
import app.diagnostics.SdkLogger

internal object FeaturesManager {

    const val FEATURE_SECURITY = "security"
    const val FEATURE_ACC_PRIVACY = "acc_privacy"
    const val FEATURE_SCAM_ALERT = "scam_alert"
    const val FEATURE_ANTITHEFT = "antitheft"
    const val FEATURE_APP_LOCK = "applock"
    const val FEATURE_APP_ANOMALY = "app_anomaly"
    const val FEATURE_CHAT_PROTECTION = "chat_protection"
    const val FEATURE_CALL_BLOCKING = "call_blocking"
    const val FEATURE_DIP_LITE = "dip_lite"
    const val FEATURE_DIP_FULL = "dip_full"
    const val FEATURE_PASS_MANAGER = "passmanager"
    const val FEATURE_SECURE_PASS = "securepass"
    const val FEATURE_CALENDAR_PROTECTION = "calendar_protection"
    const val FEATURE_VPN_FULL = "vpn_full"
    const val FEATURE_VPN_LITE = "vpn_lite"
    const val FEATURE_NCC_FULL = "ncc_full"
    const val FEATURE_NCC_LITE = "ncc_lite"

    private const val TAG = "FeaturesManager"

    const val LEVEL_NAME_BASIC = "basic"
    const val LEVEL_NAME_PREMIUM = "premium"

    const val APP_ID_BMS = "bms"
    const val APP_ID_VPN = "vpn"
    const val APP_ID_NCC = "nccparental"
    const val APP_ID_SENIOR_ASSIST = "seniorassist"
    const val APP_ID_PASS_MANAGER = "passmanager"
    const val APP_ID_SECURE_PASS = "securepass"
    const val APP_ID_DATAPRIVACY = "dataprivacy"

    /**
     * Apps whose features are not copied from appsFeatures but are chosen by subscription level in
     * updateFeaturesByLevel.
     */
    private val appsWithLevels = listOf(
        APP_ID_VPN,
        APP_ID_NCC
    )

    /**
     * Maps short app IDs to the features a valid subscription grants; one feature can belong to
     * several apps, such as dip_lite under both bms and dataprivacy.
     */
    private val appsFeatures = mapOf(
        APP_ID_BMS to listOf(
            FEATURE_SECURITY,
            FEATURE_ACC_PRIVACY,
            FEATURE_SCAM_ALERT,
            FEATURE_ANTITHEFT,
            FEATURE_APP_LOCK,
            FEATURE_APP_ANOMALY,
            FEATURE_CHAT_PROTECTION,
            FEATURE_CALL_BLOCKING,
            FEATURE_DIP_LITE,
            FEATURE_DIP_FULL,
        ),
        APP_ID_NCC to listOf(
            FEATURE_NCC_FULL,
            FEATURE_NCC_LITE,
        ),
        APP_ID_VPN to listOf(
            FEATURE_VPN_FULL,
            FEATURE_VPN_LITE,
        ),
        APP_ID_SENIOR_ASSIST to listOf(
            FEATURE_SECURITY,
            FEATURE_SCAM_ALERT,
            FEATURE_APP_ANOMALY,
            FEATURE_CHAT_PROTECTION,
        ),
        APP_ID_PASS_MANAGER to listOf(
            FEATURE_PASS_MANAGER
        ),
        APP_ID_SECURE_PASS to listOf(
            FEATURE_SECURE_PASS
        ),
        APP_ID_DATAPRIVACY to listOf(
            FEATURE_DIP_LITE,
            FEATURE_DIP_FULL,
        ),
    )

    /**
     * The last set broadcast to modules; it starts empty, so a first update that also yields an
     * empty set sends nothing.
     */
    var cachedFeatures: Set<String> = emptySet()

    private fun appHasLevels(appId: String): Boolean {
        return appsWithLevels.contains(appId)
    }

    @Synchronized
    fun clearFeatures() {
        // Emptying the cache first means the next updateFeaturesState call broadcasts again unless
        // the new set is also empty.
        clearCachedFeatures()
        ModulesManager.sendDisposeEvent()
        EvroVioSettings.clear()

        FileLogging.logToFile("Features cleared")
    }

    private fun getFeaturesList(): Set<String> {
        // EvroVio products combine every mapped subscription. Other hosts get only the features on
        // their own app ID's subscription, and nothing when that ID is null or not among the known
        // product IDs.
        return when {
            EvroVioProvider.isBdProduct -> getEvroVioFeatures()
            else -> EvroVioProvider.appId?.let {
                if (SubscriptionManager.getInstance().getAllProductIds().contains(it)) {
                    SubscriptionApi.getSubscriptionFeatures(it).toSet()
                } else {
                    emptySet()
                }
            } ?: run { emptySet() }
        }
    }

    private fun isFull(fullAppId: String): Boolean {
        // A missing subscription or level makes both isFull and isLite false, so
        // updateFeaturesByLevel adds nothing for that app.
        val level = SubscriptionApi.getSubscription(fullAppId)?.appParams?.level
        return level == LEVEL_NAME_PREMIUM
    }

    private fun isLite(fullAppId: String): Boolean {
        val level = SubscriptionApi.getSubscription(fullAppId)?.appParams?.level
        return level == LEVEL_NAME_BASIC
    }

    // 2000 is the status reason of a valid subscription
    private fun isValidSubscription(fullAppId: String) = SubscriptionManager.isInitialized() &&
            SubscriptionManager.getInstance().getStatusReason(fullAppId) == 2000

    /**
     * Applies the level rule for NCC or VPN to featuresList in place and ignores other short IDs.
     * Basic adds the lite feature only when the full one is absent, and premium swaps lite for
     * full. So two subscriptions of different levels leave just the full feature, whatever their
     * order.
     */
    private fun updateFeaturesByLevel(
        appId: String, // full appId
        shortAppId: String,
        featuresList: MutableSet<String>,
    ) {
        when (shortAppId) {
            APP_ID_NCC -> {
                if (isLite(appId)) {
                    if (!featuresList.contains(FEATURE_NCC_FULL)) {
                        featuresList.add(FEATURE_NCC_LITE)
                    }
                } else if (isFull(appId)) {
                    featuresList.remove(FEATURE_NCC_LITE)
                    featuresList.add(FEATURE_NCC_FULL)
                }
            }
            APP_ID_VPN -> {
                if (isLite(appId)) {
                    if (!featuresList.contains(FEATURE_VPN_FULL)) {
                        featuresList.add(FEATURE_VPN_LITE)
                    }
                } else if (isFull(appId)) {
                    featuresList.remove(FEATURE_VPN_LITE)
                    featuresList.add(FEATURE_VPN_FULL)
                }
            }
        }
    }

    @VisibleForTesting
    fun clearCachedFeatures() {
        cachedFeatures = emptySet()
    }

    /**
     * Extract the short app ID from the full app ID
     * @param appId The full app ID
     * @return The short app ID
     */
    fun extractShortAppId(appId: String): String {
        // The prefix is the partner ID plus one separator character; for example, partnerId "abc"
        // and appId "abc.vpn" give a prefix of 4 and "vpn". With no partner ID, the app ID is
        // returned unchanged.
        val prefixLength = EvroVioProvider.partnerId?.let { it.length + 1 } ?: 0
        return appId.substring(prefixLength, appId.length)
    }

    /**
     * Unlike getEvroVioFeatures, this also adds the raw features stored on every valid
     * subscription, without level rules or the appsFeatures map.
     */
    fun getAllFeatures(): MutableSet<String> {
        val allFeatures = mutableSetOf<String>()
        allFeatures.addAll(getEvroVioFeatures())

        val subscriptionManager = SubscriptionManager.getInstance()
        val appIds = subscriptionManager?.getAllProductIds() ?: emptySet()

        for (appId in appIds) {
            val subscription = SubscriptionApi.getSubscription(appId)
            if (isValidSubscription(appId)) {
                val features = subscription?.features ?: emptyList()
                allFeatures.addAll(features)
            }
        }
        return allFeatures
    }

    fun getAppIdsForFeature(feature: String): Set<String> {
        // Returns short app IDs; for example, "security" gives bms and seniorassist.
        return appsFeatures.filter { it.value.contains(feature) }.keys
    }

    /**
     * Get the list of features for the app
     * @return The list of features for the app (for example, "security, vpn_lite, ncc_full")
     */
    @VisibleForTesting
    fun getEvroVioFeatures(): Set<String> {
        val features = mutableSetOf<String>()
        val appIds = SubscriptionManager.getInstance().getAllProductIds()
        val partnerId = EvroVioProvider.partnerId
        for (appId in appIds) {
            // Skips empty IDs and those beginning with the partner ID twice, joined by a dot.
            if (appId.isNullOrEmpty() || appId.startsWith("$partnerId.$partnerId")) continue
            val shortAppId = extractShortAppId(appId)
            // Invalid subscriptions and short IDs missing from appsFeatures contribute nothing.
            val subscriptionFeatures = if (isValidSubscription(appId)) {
                appsFeatures[shortAppId] ?: emptySet()
            } else emptySet()

            for (feature in subscriptionFeatures) {
                // For level apps the mapped list only drives the loop; the level picks the
                // feature, and repeated calls leave the set unchanged.
                if (appHasLevels(shortAppId)) {
                    updateFeaturesByLevel(appId, shortAppId, features)
                } else {
                    features.add(feature)
                }
            }
        }
        SdkLogger.verbose("Features list: $features")
        return features
    }

    fun updateFeaturesState() {
        val newFeatures = getFeaturesList()
        // Trigger a broadcast onFeaturesUpdated only if the features have changed
        if (cachedFeatures != newFeatures) {
            SdkLogger.verbose("Updating features state with features:$newFeatures")
            FileLogging.logToFile("Updated features: $newFeatures")
            // The cache is set before the broadcast, so a listener reading cachedFeatures during
            // the callback sees the new set.
            cachedFeatures = newFeatures
            ModulesManager.sendOnFeaturesUpdated(cachedFeatures)
        }
    }
}
