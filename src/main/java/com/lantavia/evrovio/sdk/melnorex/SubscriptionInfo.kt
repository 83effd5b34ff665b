package com.lantavia.evrovio.sdk.melnorex

import java.util.Date
import com.google.gson.annotations.SerializedName

/**
 * Count and day fields default to Int.MIN_VALUE so a missing value stays apart from a real zero.
 * endDate and lastUpdate widen that same value to Long (-2147483648), not Long.MIN_VALUE, while
 * lastUpdatedTimestamp defaults to 0. The nullable fields default to null.
 * The license fields are the ones SubscriptionApi reads from SubscriptionManager for an app id;
 * subscriptionFeatures is the feature list the getSubscription reply adds.
 */
data class SubscriptionInfo(
    @SerializedName("serviceId") val serviceId: String? = null,
    @SerializedName("bundleId") val bundleId: String? = null,
    @SerializedName("appId") val appId: String? = null,
    @SerializedName("bundleName") val bundleName: String? = null,
    @SerializedName("type") val type: String? = null,
    @SerializedName("planName") val planName: String? = null,
    @SerializedName("lifecycle") val lifecycle: String? = null,
    @SerializedName("commercialId") val commercialId: String? = null,
    @SerializedName("activeSlots") val activeSlots: Int = Int.MIN_VALUE,
    @SerializedName("totalSlots") val totalSlots: Int = Int.MIN_VALUE,
    @SerializedName("countable") val countable: Int = Int.MIN_VALUE,
    @SerializedName("totalDevices") val totalDevices: Int = Int.MIN_VALUE,
    @SerializedName("daysLeft") val daysLeft: Int = Int.MIN_VALUE,
    @SerializedName("daysTotal") val daysTotal: Int = Int.MIN_VALUE,
    @SerializedName("expiryDate") val expiryDate: Date? = null,
    @SerializedName("endDate") val endDate: Long = Int.MIN_VALUE.toLong(),
    @SerializedName("lastUpdate") val lastUpdate: Long = Int.MIN_VALUE.toLong(),
    @SerializedName("appParams") val appParams: AppParams? = null,
    @SerializedName("metadata") val metadata: Metadata? = null,
    @SerializedName("features") val features: List<String>? = null,
    @SerializedName("lastUpdatedTimestamp") val lastUpdatedTimestamp: Long = 0,
    @SerializedName("licenseProfile") val licenseProfile: String? = null,
    @SerializedName("deviceMergeToken") val deviceMergeToken: String? = null,
    @SerializedName("licenseHolder") val licenseHolder: String? = null,
    @SerializedName("licenseMessage") val licenseMessage: String? = null,
    @SerializedName("productName") val productName: String? = null,
    @SerializedName("licenseKey") val licenseKey: String? = null,
    @SerializedName("licenseSource") val licenseSource: String? = null,
    @SerializedName("licenseFlags") val licenseFlags: Int = Int.MIN_VALUE,
    @SerializedName("licenseState") val licenseState: Int = Int.MIN_VALUE,
    @SerializedName("licenseVersion") val licenseVersion: Int = Int.MIN_VALUE,
    @SerializedName("accessLevel") val accessLevel: Int = Int.MIN_VALUE,
    @SerializedName("licenseStatus") val licenseStatus: Int = Int.MIN_VALUE,
    @SerializedName("licenseLevel") val licenseLevel: Int = Int.MIN_VALUE,
    @SerializedName("expirationDate") val expirationDate: Date? = null,
    @SerializedName("serverTime") val serverTime: Long = Int.MIN_VALUE.toLong(),
    @SerializedName("licenseValue") val licenseValue: Long = Int.MIN_VALUE.toLong(),
    @SerializedName("licenseFeatures") val licenseFeatures: List<String>? = null,
    @SerializedName("lastCheckTime") val lastCheckTime: Long = Int.MIN_VALUE.toLong(),
    @SerializedName("subscriptionFeatures") val subscriptionFeatures: List<String>? = null
)
