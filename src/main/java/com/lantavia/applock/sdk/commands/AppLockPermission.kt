/*
 * Lists the permissions AppLock asks for. Each entry carries the Android manifest permission
 * strings to request, a description for the user and whether AppLock needs it to work.
 * USAGE_ACCESS, DRAW_OVER_OTHER_APPS and IGNORE_BATTERY_OPTIMIZATIONS list no manifest permission
 * strings.
 */
package com.lantavia.applock.sdk.commands

import android.Manifest
import android.os.Build

import com.lantavia.evrovio.sdk.core.ModulePermission

/**
 * All permissions required by AppLock
 *
 * @see [ModulePermission]
 */
public enum class AppLockPermission(
    override val keys: List<String>,
    override val description: String,
    override val isMandatory: Boolean
) : ModulePermission {
    /**
     * USAGE_ACCESS and DRAW_OVER_OTHER_APPS are the only mandatory entries; every other entry is
     * optional.
     */
    USAGE_ACCESS(
        keys = listOf(),
        description = "Usage access permission for monitoring locked apps",
        isMandatory = true
    ),
    DRAW_OVER_OTHER_APPS(
        keys = listOf(),
        description = "Draw over other apps permission for showing the lock screen",
        isMandatory = true
    ),

    /**
     * The key list is fixed once, when the enum is first loaded. ACCESS_BACKGROUND_LOCATION exists
     * from API 29, so only API 29 and above get three keys; older devices get coarse and fine
     * only.
     */
    LOCATION(
        keys = if (Build.VERSION.SDK_INT >= 29) listOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) else listOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        ),
        description = "Full location permission for Smart Unlock on current WiFi",
        isMandatory = false
    ),

    LOCATION_FOREGROUND(
        keys = listOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        ),
        description = "Location permission for Smart Unlock on current WiFi",
        isMandatory = false
    ),

    /**
     * Unlike LOCATION, this entry lists the background key on every SDK level. On API 29 and
     * above, LOCATION's keys are LOCATION_FOREGROUND's keys plus this one.
     */
    LOCATION_BACKGROUND(
        keys = listOf(
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ),
        description = "Background location permission for continuous Smart Unlock on current WiFi",
        isMandatory = false
    ),

    CAMERA(
        keys = listOf(Manifest.permission.CAMERA),
        description = "Camera permission for Snap Photo functionality",
        isMandatory = false
    ),

    BLUETOOTH(
        keys = listOf(Manifest.permission.BLUETOOTH),
        description = "Bluetooth permission for Smart Unlock on current connected Bluetooth device",
        isMandatory = false
    ),

    IGNORE_BATTERY_OPTIMIZATIONS(
        keys = listOf(),
        description = "Ignore battery optimizations permission for AppLock",
        isMandatory = false
    )
}
