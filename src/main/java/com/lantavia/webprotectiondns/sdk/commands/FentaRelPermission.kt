/*
 * Declares the permission this module needs, which is a single mandatory VPN permission listed
 * with no keys.
 */
package com.lantavia.webprotectiondns.sdk.commands

import com.lantavia.evrovio.sdk.core.ModulePermission

enum class FentaRelPermission(
        override val keys: List<String>,
        override val description: String,
        override val isMandatory: Boolean
) : ModulePermission {
    VPN(listOf(), "VPN permission for identifying malicious traffic", true)
}
