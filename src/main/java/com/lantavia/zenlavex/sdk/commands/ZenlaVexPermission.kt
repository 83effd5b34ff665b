/*
 * Permissions the module can need, each with its Android permission keys, a readable description
 * and whether it is mandatory.
 */
package com.lantavia.zenlavex.sdk.commands

import android.Manifest
import com.lantavia.evrovio.sdk.core.ModulePermission

enum class ZenlaVexPermission(
    override val keys: List<String>,
    override val description: String,
    override val isMandatory: Boolean
): ModulePermission {
    SMS(
        keys = listOf(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS),
        description = "SMS read/receive permissions for scanning SMS",
        isMandatory = true
    ),
    /**
     * keys is empty, so no manifest permission string names this access.
     */
    NOTIFICATION_ACCESS(
        keys = listOf(),
        description = "Notification access permission for scanning notifications",
        isMandatory = true
    )
}
