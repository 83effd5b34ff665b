package com.lantavia.belbedex.sdk.commands

import com.lantavia.evrovio.sdk.core.ModulePermission

/**
 * Permissions
 */
enum class BelbeDexPermission(
    override val keys: List<String>,
    override val description: String,
    override val isMandatory: Boolean
) : ModulePermission {

    /**
     * Accessibility permission required for module functionality
     */
    ACCESSIBILITY(
        keys = listOf(),
        description = "Accessibility permission for scanning malicious messages.",
        isMandatory = true
    ),
}
