/*
 * Reports overlay, storage and SMS manifest permission states as booleans, and logs the overlay
 * result.
 */
package com.lantavia.evrovio.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.content.ContextCompat

fun areAppOverlaysEnabled(context: Context): Boolean {
    val canDrawOverlays = Settings . canDrawOverlays (context);
    DebugLogger.i(PLUGIN_TAG, "areAppOverlaysEnabled: $canDrawOverlays")
    return canDrawOverlays
}

fun areStoragePermissionsGranted(context: Context): Boolean {
    // From Android R the check is all-files access through isExternalStorageManager rather than
    // the runtime permissions. Below R, READ and WRITE must both be granted; either one alone
    // gives false.
    return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
        Environment.isExternalStorageManager()
    } else {
        val permissionCheckRead = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
        val permissionCheckWrite = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        permissionCheckRead == PackageManager.PERMISSION_GRANTED && permissionCheckWrite == PackageManager.PERMISSION_GRANTED
    }
}

/**
 * Checks what the manifest requests, not what the user has granted. Returns true if READ_SMS or
 * RECEIVE_SMS is declared. requestedPermissions is null when nothing is declared, which gives
 * false.
 */
@Throws(PackageManager.NameNotFoundException::class)
fun hasSmsPermissionInManifest(context: Context): Boolean {
    val pm = context.packageManager
    val packageInfo =
        pm.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
    val requestedPermissions = packageInfo.requestedPermissions
    if (requestedPermissions != null && requestedPermissions.isNotEmpty()) {
        for (permission in requestedPermissions) {
            if (permission == Manifest.permission.READ_SMS || permission == Manifest.permission.RECEIVE_SMS) {
                return true
            }
        }
    }
    return false
}
