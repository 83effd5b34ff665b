/*
 * Decides whether a remote factory reset may run and performs it through the DevicePolicyManager
 * held by InternalSettingsManager. When the reset fails, it sends diagnostic details to the
 * configured crash reporter. wipeDevice does not call isWipeAllowed itself, so callers that need
 * the check must call it first.
 */
package app.antitheft

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.Build
import android.os.UserManager

import com.lantavia.evrovio.sdk.core.EvroVioProvider

import app.diagnostics.SdkLogger

object WipeManager {
    fun isWipeAllowed(): Boolean {
        val userManager = EvroVioProvider.context.getSystemService(Context.USER_SERVICE) as UserManager?
        if (userManager != null) {
            val userRestrictions = userManager.getUserRestrictions()
            if (userRestrictions != null) {
                val isNoFactoryResetRestrictionSet = userRestrictions.getBoolean(UserManager.DISALLOW_FACTORY_RESET)
                if (InternalSettingsManager.isAdminActive && !isNoFactoryResetRestrictionSet) {
                    return true
                }
            }
        }
        return false
    }

    fun getActiveAdminsList(): String {
        // Admin components are joined with ", ". A null list, which means no active admins, gives
        // "Unknown!".
        val activeAdmins = InternalSettingsManager.devicePolicyManager.activeAdmins
        if (activeAdmins != null) {
            return activeAdmins.joinToString(separator = ", ")
        }
        return "Unknown!"
    }

    fun getDeviceOwnerPackage(): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return InternalSettingsManager.devicePolicyManager.devicePolicyManagementRoleHolderPackage ?: "Unknown!"
        }

        return "OS version below api 33!"
    }

    fun wipeDevice(): Boolean {
        try {
            // WIPE_EXTERNAL_STORAGE also asks to erase external storage. The method returns true
            // once the call returns without a SecurityException, and other exceptions propagate.
            InternalSettingsManager.devicePolicyManager.wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE)
            return true
        } catch (e: SecurityException) {
            val errorMessage = e.message ?: "Unknown error message. This is a default message."
            reportWipeError(errorMessage)
            return false
        }
    }

    fun reportWipeError(errorMessage: String) {
        // Nothing is logged or reported when no config or crash reporter is set.
        EvroVioProvider.config?.crashReporter?.let {
            SdkLogger.debugWithTag("WipeManager", "Reported to crashlytics: $errorMessage")
            it.log("Error message: $errorMessage")
            it.log("Device owner: ${getDeviceOwnerPackage()}")
            it.log("Active admins: ${getActiveAdminsList()}")
            it.report(Throwable(message = "Wipe issue"))
        }
    }
}
