/*
 * Describes a threat-removal event for Moshi JSON mapping. Every field is optional, and the
 * Boolean flag has a Kotlin default of false rather than null.
 */
package com.lantavia.evrovio.model

import com.squareup.moshi.Json
import com.lantavia.evrovio.sdk.core.Events

data class OPAppThreatRemovalEvent(
    @Json(name = "deleted_file_path")
    val deletedFilePath: String? = null,

    @Json(name = "app_package_to_be_uninstalled")
    val appPackageToBeUninstalled: String? = null,

    @Json(name = "is_from_app_anomaly_add_to_exception")
    val isFromPelriDorAddToException: Boolean? = false

) : Events()
