package com.lantavia.evrovio.sdk.melnorex

import java.util.Date
import com.google.gson.annotations.SerializedName

/**
 * Count and day fields default to Int.MIN_VALUE so a missing value stays apart from a real zero.
 * endDate and lastUpdate widen that same value to Long (-2147483648), not Long.MIN_VALUE, while
 * lastUpdatedTimestamp defaults to 0. The nullable fields have no default and must always be
 * passed.
 */
data class SubscriptionInfo(
    @SerializedName("serviceId") val serviceId: String?,
    @SerializedName("bundleId") val bundleId: String?,
    @SerializedName("appId") val appId: String?,
    @SerializedName("bundleName") val bundleName: String?,
    @SerializedName("type") val type: String?,
    @SerializedName("planName") val planName: String?,
    @SerializedName("lifecycle") val lifecycle: String?,
    @SerializedName("commercialId") val commercialId: String?,
    @SerializedName("activeSlots") val activeSlots: Int = Int.MIN_VALUE,
    @SerializedName("totalSlots") val totalSlots: Int = Int.MIN_VALUE,
    @SerializedName("countable") val countable: Int = Int.MIN_VALUE,
    @SerializedName("totalDevices") val totalDevices: Int = Int.MIN_VALUE,
    @SerializedName("daysLeft") val daysLeft: Int = Int.MIN_VALUE,
    @SerializedName("daysTotal") val daysTotal: Int = Int.MIN_VALUE,
    @SerializedName("expiryDate") val expiryDate: Date?,
    @SerializedName("endDate") val endDate: Long = Int.MIN_VALUE.toLong(),
    @SerializedName("lastUpdate") val lastUpdate: Long = Int.MIN_VALUE.toLong(),
    @SerializedName("appParams") val appParams: AppParams?,
    @SerializedName("metadata") val metadata: Metadata?,
    @SerializedName("features") val features: List<String>?,
    @SerializedName("lastUpdatedTimestamp") val lastUpdatedTimestamp: Long = 0
)
