/*
 * Holds a subscription's billing and renewal details for Moshi JSON mapping. Missing numbers
 * default to Int.MIN_VALUE and missing strings to empty, while autoRenew has no default and must
 * always be given.
 */
package com.lantavia.evrovio.sdk.melnorex

import com.squareup.moshi.Json

data class Metadata(
    @Json(name = "billingCycle")
    val billingCycle: Int = Int.MIN_VALUE,
    @Json(name = "billingDate")
    val billingDate: Long = Int.MIN_VALUE.toLong(),
    @Json(name = "billingPeriod")
    val billingPeriod: String = "",
    @Json(name = "autoRenew")
    val autoRenew: Boolean?,
    @Json(name = "autoRenewChangeTs")
    val autoRenewChangeTs: Long = Int.MIN_VALUE.toLong(),
    @Json(name = "platformName")
    val platformName: String = ""
)
