/*
 * Answers location and VPN permission and settings questions by asking the platform on each call,
 * caching nothing. Each check has a negated twin, and hasLocationPermission combines the
 * foreground and background checks.
 */
package com.bd.android.shared.permission

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.VpnService
import android.os.Build

object PermissionUtils {

    fun hasNoLocationPermission(context: Context) = !hasLocationPermission(context)
    fun hasLocationPermission(context: Context): Boolean {
        // From Android 10 (Q), both foreground and background grants are required.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hasForegroundLocationPermission(context) && hasBackgroundLocationPermission(context)
        } else {
            hasForegroundLocationPermission(context)
        }
    }

    fun hasNoForegroundLocationPermission(context: Context) = !hasForegroundLocationPermission(context)
    fun hasForegroundLocationPermission(context: Context): Boolean {
        // Either fine or coarse location counts as a foreground grant.
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    fun hasNoBackgroundLocationPermission(context: Context) = !hasBackgroundLocationPermission(context)
    fun hasBackgroundLocationPermission(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
        } else {
            // Before Q there is no separate background permission, so this check passes.
            true
        }
    }

    fun hasNoLocationServices(context: Context) = !hasLocationServices(context)
    fun hasLocationServices(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Passes if either GPS or network location is on.
        return (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) ||
                (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
    }

    fun hasNoVpnPermission(context: Context) = !hasVpnPermission(context)
    fun hasVpnPermission(context: Context): Boolean {
        // prepare returns null once the user has approved this app as the VPN; otherwise it
        // returns a consent Intent.
        return VpnService.prepare(context) == null
    }

}
