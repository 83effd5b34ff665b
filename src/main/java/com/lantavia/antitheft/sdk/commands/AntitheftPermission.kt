/*
 * Lists the permission groups the anti-theft module declares. Each entry holds the Android
 * permission strings it covers, a description and whether it is mandatory.
 */
package com.lantavia.antitheft.sdk.commands

import android.Manifest

import com.lantavia.evrovio.sdk.core.ModulePermission

enum class AntitheftPermission(
    override val keys: List<String>,
    override val description: String,
    override val isMandatory: Boolean
) : ModulePermission {
    /**
     * This is the only mandatory entry and the only one with no keys, since device administration
     * is not a runtime permission string.
     */
    DEVICE_ADMIN(
        keys = emptyList(),
        description = "Device administration for remote locking and wiping",
        isMandatory = true
    ),
    LOCATION_COARSE(
        keys = listOf(
            Manifest.permission.ACCESS_COARSE_LOCATION
        ),
        description = "Approximate location access for device tracking",
        isMandatory = false
    ),
    LOCATION_FINE(
        keys = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION
        ),
        description = "Precise location access for device tracking",
        isMandatory = false
    ),
    /**
     * Covers both coarse and fine location, so it overlaps LOCATION_COARSE and LOCATION_FINE, and
     * one check over its keys involves both strings.
     */
    LOCATION_FOREGROUND(
        keys = listOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        ),
        description = "Location access for device tracking while using the application",
        isMandatory = false
    ),
    /**
     * Kept separate from the foreground entries; its single key is the background location
     * permission.
     */
    LOCATION_BACKGROUND(
        keys = listOf(
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ),
        description = "Background location access for keeping the location updated",
        isMandatory = false
    ),
    CAMERA(
        keys = listOf(
            Manifest.permission.CAMERA
        ),
        description = "Camera access for snap photo feature",
        isMandatory = false
    )
}
