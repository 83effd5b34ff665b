/*
 * Lists the permissions this module reports. Its only entry, ACCESSIBILITY, has no keys, is
 * mandatory, and is treated as missing when the permission query fails.
 */
package com.lantavia.pelridor.sdk.commands

import com.lantavia.evrovio.sdk.core.ModulePermission

enum class PelriDorPermission (override val keys: List<String>,
                                 override val description: String,
                                 override val isMandatory: Boolean) :
    ModulePermission {
    ACCESSIBILITY(
        keys = listOf(),
        description = "Accessibility permission for scanning malicious activity",
        isMandatory = true
    );
}
