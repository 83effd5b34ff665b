/*
 * Keeps the SMS and notification scam-alert scan switches in a private SharedPreferences file and
 * forwards every change to ZenlaVexHelper.registerCallback as a ProtectionSettings state. On first
 * read after an upgrade, either getter moves the old combined switch into both new keys through
 * the setters, so later reads find only the new keys. Missing values read as false.
 */
package app.zenlavex

import app.tormedor.ZenlaVexHelper
import android.content.Context
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import app.diagnostics.SdkLogger
import app.telvidor.ProtectionSettings
import app.telvidor.ProtectionType
import app.telvidor.SettingState

/**
 * Holds the two scam alert scan switches. Each setter also pushes the new state to ZenlaVexHelper
 * before storing it.
 */
object ZenlaVexSettings2 {
    /**
     * Opened when the object is first touched, so EvroVioProvider.context must already be
     * available at that point.
     */
    val prefs =
        EvroVioProvider.context.getSharedPreferences("SCAM_ALERT_MODULE_SETTINGS", Context.MODE_PRIVATE)

    fun getSmsScanStatus(): Boolean {
        prefs?.let {
            // Migrate the legacy single switch into the two separate scan settings
            if (it.contains("IS_FEATURE_ON")) {
                // If the old key held true, both setters store true and send ENABLED for both
                // protection types. The other getter then finds no old key and reads its own
                // stored true.
                val isFeatureOn = it.getBoolean("IS_FEATURE_ON", false)
                val edit = it.edit()
                edit.remove("IS_FEATURE_ON")
                edit.apply()
                setSmsScanStatus(isFeatureOn)
                setNotificationScanStatus(isFeatureOn)
                // Returns the old value directly because the apply calls above write
                // asynchronously.
                return isFeatureOn
            }
            return it.getBoolean("PREF_SMS_SCAN_STATUS", false)
        }
        return false
    }

    fun getNotificationScanStatus(): Boolean {
        prefs?.let {
            // Migrate the legacy single switch into the two separate scan settings
            if (it.contains("IS_FEATURE_ON")) {
                val isFeatureOn = it.getBoolean("IS_FEATURE_ON", false)
                val edit = it.edit()
                edit.remove("IS_FEATURE_ON")
                edit.apply()
                setSmsScanStatus(isFeatureOn)
                setNotificationScanStatus(isFeatureOn)
                return isFeatureOn
            }
            return it.getBoolean("PREF_NOTIFICATION_SCAN_STATUS", false)
        }
        return false
    }

    fun setSmsScanStatus(bStatus: Boolean) {
        SdkLogger.debugWithTag("SCAM_ALERT", "setSmsScanStatus: $bStatus")
        // The helper is told before the preference is written, so an exception from
        // registerCallback leaves the stored value unchanged.
        ZenlaVexHelper.registerCallback(
            EvroVioProvider.context,
            ProtectionSettings().setState(
                ProtectionType.SMS_PROTECTION, if (bStatus)
                    SettingState.ENABLED
                else
                    SettingState.DISABLED
            )
        )
        val edit = prefs.edit()
        edit.putBoolean("PREF_SMS_SCAN_STATUS", bStatus)
        edit.apply()
    }

    fun setNotificationScanStatus(bStatus: Boolean) {
        SdkLogger.debugWithTag("SCAM_ALERT", "setNotificationScanStatus: $bStatus")
        ZenlaVexHelper.registerCallback(
            EvroVioProvider.context,
            ProtectionSettings().setState(
                ProtectionType.NOTIFICATION_PROTECTION, if (bStatus)
                    SettingState.ENABLED
                else
                    SettingState.DISABLED
            )
        )
        val edit = prefs.edit()
        edit.putBoolean("PREF_NOTIFICATION_SCAN_STATUS", bStatus)
        edit.apply()
    }

    /**
     * Removes every key in this file, including the old combined key, so both getters then return
     * false. No DISABLED state is sent to the helper.
     */
    fun clearSettings() {
        val editor = prefs.edit()
        editor.clear()
        editor.apply()
    }
}
