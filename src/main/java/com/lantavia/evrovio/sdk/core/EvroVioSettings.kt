/*
 * Holds enabled flags for the SDK's modules in memory and keeps the host app's version code in
 * private shared preferences to detect upgrades. Each public state property reads and writes its
 * own private backing variable, and none of these flags is written to disk, so each one starts
 * false in every new process. appUpdated compares the running version code with the cached one and
 * stores the newer value. clear resets every flag and wipes the settings preferences file, but it
 * leaves the app version file in place.
 */
package com.lantavia.evrovio.sdk.core

import android.content.Context

import com.bd.android.shared.BDUtils

import app.diagnostics.SdkLogger

object EvroVioSettings {

    private const val TAG = "EvroVioSettings"

    private const val SETTINGS_FILE_NAME = "evrovio.sdk.settings.prefs"
    private const val APP_VERSION_FILE_NAME = "evrovio.sdk.app.version.prefs"

    private const val PREF_APP_VERSION = "app_version"

    /**
     * This marks that no version has been cached yet, and saveAppVersionIfNecessary checks for it
     * before the first comparison.
     */
    private const val DEFAULT_APP_VERSION = -1

    /**
     * This is the backing variable for antitheftState, which is declared further down, and
     * setAllModulesToFalse resets it along with the others.
     */
    private var ANTITHEFT_MODULE_STATE = false

    var antimalwareState: Boolean
        get() = ANTIMALWARE_MODULE_STATE
        set(value) {
            ANTIMALWARE_MODULE_STATE = value
        }
    private var ANTIMALWARE_MODULE_STATE = false

    var managementState: Boolean
        get() = MANAGEMENT_MODULE_STATE
        set(value) {
            MANAGEMENT_MODULE_STATE = value
        }
    private var MANAGEMENT_MODULE_STATE = false

    var belbeDexState: Boolean
        get() = CHAT_PROTECTION_MODULE_STATE
        set(value) {
            CHAT_PROTECTION_MODULE_STATE = value
        }
    private var CHAT_PROTECTION_MODULE_STATE = false

    var pelriDorState: Boolean
        get() = APP_ANOMALY_MODULE_STATE
        set(value) {
            APP_ANOMALY_MODULE_STATE = value
        }
    private var APP_ANOMALY_MODULE_STATE = false

    var accountPrivacyState: Boolean
        get() = ACC_PRIVACY_MODULE_STATE
        set(value) {
            ACC_PRIVACY_MODULE_STATE = value
        }
    private var ACC_PRIVACY_MODULE_STATE = false

    var antitheftState: Boolean
        get() = ANTITHEFT_MODULE_STATE
        set(value) {
            ANTITHEFT_MODULE_STATE = value
        }

    var appLockState: Boolean
        get() = APP_LOCK_MODULE_STATE
        set(value) {
            APP_LOCK_MODULE_STATE = value
        }
    private var APP_LOCK_MODULE_STATE = false

    var digitalIdentityProtectionState: Boolean
        get() = DIGITAL_IDENTITY_PROTECTION_MODULE_STATE
        set(value) {
            DIGITAL_IDENTITY_PROTECTION_MODULE_STATE = value
        }
    private var DIGITAL_IDENTITY_PROTECTION_MODULE_STATE = false

    var zenlaVexState: Boolean
        get() = SCAM_ALERT_MODULE_STATE
        set(value) {
            SCAM_ALERT_MODULE_STATE = value
        }
    private var SCAM_ALERT_MODULE_STATE = false

    var vpnState: Boolean
        get() = VPN_MODULE_STATE
        set(value) {
            VPN_MODULE_STATE = value
        }
    private var VPN_MODULE_STATE = false

    var pCaaSState: Boolean
        get() = PCAAS_MODULE_STATE
        set(value) {
            PCAAS_MODULE_STATE = value
        }
    private var PCAAS_MODULE_STATE = false

    var callBlockingState: Boolean
        get() = CALL_BLOCKING_MODULE_STATE
        set(value) {
            CALL_BLOCKING_MODULE_STATE = value
        }
    private var CALL_BLOCKING_MODULE_STATE = false

    var fentaRelState: Boolean
        get() = WEB_PROTECTION_MODULE_STATE
        set(value) {
            WEB_PROTECTION_MODULE_STATE = value
        }
    private var WEB_PROTECTION_MODULE_STATE = false

    var calendarProtectionState: Boolean
        get() = CALENDAR_PROTECTION_MODULE_STATE
        set(value) {
            CALENDAR_PROTECTION_MODULE_STATE = value
        }
    private var CALENDAR_PROTECTION_MODULE_STATE = false

    var webSecurityState: Boolean
        get() = WEB_SECURITY_MODULE_STATE
        set(value) {
            WEB_SECURITY_MODULE_STATE = value
        }
    private var WEB_SECURITY_MODULE_STATE = false

    /**
     * The cache is seeded first so that the first call compares equal instead of comparing against
     * -1. For example, with 41 cached and 42 running, the call returns true and stores 42, so the
     * next call returns false.
     */
    fun appUpdated(): Boolean = run {
        saveAppVersionIfNecessary()

        (BDUtils.getRunningAppVersionCode(EvroVioProvider.context) > appVersion).also {
            if (it) saveAppVersion()
        }
    }

    /**
     * The value is read from preferences on every access instead of being kept in a field, so a
     * value stored by saveAppVersion is seen at once.
     */
    private val appVersion: Int
        get() = EvroVioProvider.context.getSharedPreferences(APP_VERSION_FILE_NAME, Context.MODE_PRIVATE)
            .getInt(PREF_APP_VERSION, DEFAULT_APP_VERSION)

    private fun saveAppVersion() {
        EvroVioProvider.context.let {
            with(it.getSharedPreferences(APP_VERSION_FILE_NAME, Context.MODE_PRIVATE)) {
                val currVersionCode = BDUtils.getRunningAppVersionCode(it)

                SdkLogger.debugWithTag(TAG, "Saving app version: $currVersionCode")

                // apply() updates the in-memory preferences immediately and writes to disk in the
                // background, so the next appVersion read already sees the new value.
                edit().putInt(PREF_APP_VERSION, currVersionCode).apply()
            }
        }
    }

    private fun saveAppVersionIfNecessary() {
        // This branch runs only while no version has ever been stored in the app version file.
        if (appVersion == DEFAULT_APP_VERSION) {
            SdkLogger.debugWithTag(TAG, "No app version cached. Saving current version..")
            saveAppVersion()
        } else {
            SdkLogger.debugWithTag(TAG, "App version already set. Cached version: $appVersion")
        }
    }

    /**
     * The app version file is not touched here, so appUpdated still detects upgrades after a
     * clear.
     */
    fun clear() {
        setAllModulesToFalse()
        EvroVioProvider.context.getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE)
          .edit().clear().apply()
    }

    /**
     * The backing variables are written directly, so a new module's variable must be added here or
     * clear will leave that module's flag set.
     */
    private fun setAllModulesToFalse() {
        ANTITHEFT_MODULE_STATE = false
        ACC_PRIVACY_MODULE_STATE = false
        APP_LOCK_MODULE_STATE = false
        SCAM_ALERT_MODULE_STATE = false
        APP_ANOMALY_MODULE_STATE = false
        CHAT_PROTECTION_MODULE_STATE = false
        DIGITAL_IDENTITY_PROTECTION_MODULE_STATE = false
        ANTIMALWARE_MODULE_STATE = false
        WEB_PROTECTION_MODULE_STATE = false
        PCAAS_MODULE_STATE = false
        VPN_MODULE_STATE = false
        CALENDAR_PROTECTION_MODULE_STATE = false
        WEB_SECURITY_MODULE_STATE = false
        MANAGEMENT_MODULE_STATE = false
        CALL_BLOCKING_MODULE_STATE = false
    }
}
