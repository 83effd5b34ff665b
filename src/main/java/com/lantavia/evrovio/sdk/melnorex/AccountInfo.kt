/*
 * Holds one user's account profile for Gson to map from JSON. It covers identity, status,
 * organization contact details and context groups, and each field reads the JSON key named by its
 * @SerializedName.
 */
package com.lantavia.evrovio.sdk.melnorex

import connect.login.ContextGroup
import com.google.gson.annotations.SerializedName

/**
 * Every string field is nullable, so a missing key reads as null. organizationLevel,
 * lastUpdatedTimestamp and groups have Kotlin defaults of 0, 0 and an empty list. Some Kotlin
 * names differ from their keys: customerContactWebsite reads "customer_contact".
 */
data class AccountInfo(
    @SerializedName("name") val name: String?,
    @SerializedName("email") val email: String?,
    @SerializedName("profileIconUrl")  val profileIconUrl: String?,
    @SerializedName("userStatus")  val userStatus: String?,
    @SerializedName("oldGroupType") val oldGroupType: String?,
    @SerializedName("profileType") val profileType: String?,
    @SerializedName("provider_id") val providerId: String?,
    @SerializedName("organization_name") val organizationName: String?,
    @SerializedName("commercial_contact_website") val commercialContactWebsite: String?,
    @SerializedName("commercial_contact_email") val commercialContactEmail: String?,
    @SerializedName("commercial_contact_phone") val commercialContactPhone: String?,
    @SerializedName("customer_contact") val customerContactWebsite: String?,
    @SerializedName("organization_logo") val organizationLogo: String?,
    @SerializedName("organization_level") val organizationLevel: Int = 0,

    @SerializedName("lastUpdatedTimestamp") val lastUpdatedTimestamp: Long = 0,
    @SerializedName("groups") val groups: List<ContextGroup> = listOf(),
)
