package com.lantavia.evrovio.sdk.melnorex

import serialization.JsonFieldName

/**
 * Int.MIN_VALUE marks an absent number. autoRenew has no default, so every caller must pass it,
 * even as null.
 */
data class Metadata(
    @JsonFieldName("billingCycle")
    val billingCycle: Int = Int.MIN_VALUE,
    @JsonFieldName("billingDate")
    val billingDate: Long = Int.MIN_VALUE.toLong(),
    @JsonFieldName("billingPeriod")
    val billingPeriod: String = "",
    @JsonFieldName("autoRenew")
    val autoRenew: Boolean?,
    @JsonFieldName("autoRenewChangeTs")
    val autoRenewChangeTs: Long = Int.MIN_VALUE.toLong(),
    @JsonFieldName("platformName")
    val platformName: String = ""
)
