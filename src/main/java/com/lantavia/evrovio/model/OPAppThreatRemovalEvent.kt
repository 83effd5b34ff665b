package com.lantavia.evrovio.model

import bv.JsonName
import com.lantavia.evrovio.sdk.core.Events

/**
 * All fields have defaults; the flag starts false rather than null when omitted.
 */
data class OPAppThreatRemovalEvent(
    @JsonName(name = "deleted_file_path")
    val deletedFilePath: String? = null,

    @JsonName(name = "app_package_to_be_uninstalled")
    val appPackageToBeUninstalled: String? = null,

    @JsonName(name = "is_from_app_anomaly_add_to_exception")
    val isFromPelriDorAddToException: Boolean? = false

) : Events()
