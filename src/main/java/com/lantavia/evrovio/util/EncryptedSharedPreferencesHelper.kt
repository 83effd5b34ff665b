/*
 * Wraps one EncryptedSharedPreferences file so callers can store and read typed values by key.
 * Both key names and values are encrypted under a master key held in the Android Keystore. The
 * master key, the preferences and a single Editor are built once when the class is constructed.
 * Each save puts a value and immediately calls apply, so the getters see it at once while the disk
 * write happens in the background. The companion lists the key strings callers use.
 */
package com.lantavia.evrovio.util

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Construction can throw GeneralSecurityException or IOException from
 * EncryptedSharedPreferences.create. Separate instances use the same file name and default master
 * key, so they see the same data.
 */
class EncryptedSharedPreferencesHelper(val context: Context) {
    companion object {
        /**
         * Name of the underlying preferences file. Changing it would leave data stored under the
         * old name out of reach of this class.
         */
        private const val EVROVIO_SERVICE_ENCRYPTED_SHARED_PREF_NAME = "evrovio_service_encrypted_shared_pref"

        /**
         * These key strings are persisted in the file. Renaming a value makes previously stored
         * data unreachable under the new key, and two constants with equal strings would read and
         * write the same entry.
         */
        const val USER_TOKEN_KEY = "user_token"
        const val EVROVIO_SERVICE_ACTIVITY_CLASS_NAME_KEY = "evrovio_service_activity_class_name"
        const val APP_PUSH_NOTIFICATIONS_CONFIG_KEY = "app_push_notifications_config_key"
        const val DEVICE_ID_KEY = "device_id"
        const val COMMON_FEATURE_SETTINGS_KEY = "common_feature_settings"
        const val WEB_PROTECTION_FEATURE_SETTINGS_KEY = "web_protection_feature_settings"
        const val APP_LOCK_FEATURE_SETTINGS_KEY = "app_lock_feature_settings"
        const val ANTI_THEFT_FEATURE_SETTINGS_KEY = "anti_theft_feature_settings"
        const val TIME_NOTIFICATIONS_SETTINGS_KEY = "time_notifications_settings"
        const val SCAN_COMPLETED_NOTIFICATION_SETTINGS_KEY = "scan_completed_notification_settings"
        const val ASK_FOR_MORE_TIME_NOTIFICATION_SETTINGS_KEY = "ask_for_more_time_notification_settings"
        const val EVROVIO_SCHEDULED_NOTIFICATIONS_KEY = "evrovio_scheduled_notifications_key"
        const val NEW_WEB_PROTECTION_NOTIFICATION_TRIGGERED_KEY = "new_web_protection_notification_triggered_key"
        const val NEW_PASSWORD_MANAGER_NOTIFICATION_TRIGGERED_KEY = "new_password_manager_notification_triggered_key"
        const val UPDATE_TO_DIP_NOTIFICATION_TRIGGERED_KEY = "update_to_dip_notification_triggered_key"
        const val CHAT_PROTECTION_NOTIFICATIONS_SETTINGS = "chat_protection_notifications_settings"
        const val CHAT_PROTECTION_THREAT_URL_NOTIFICATION_SETTINGS = "chat_protection_threat_url_notification_settings"
        const val CHAT_PROTECTION_THREAT_URL_ALERT_OVERLAY_SETTINGS = "chat_protection_threat_url_alert_overlay_settings"
        const val VPN_NOTIFICATION_SETTINGS_KEY = "vpn_notification_settings_key"
        const val VPN_KILL_SWITCH_PREFERENCE_KEY = "vpn_kill_switch_preference_key"
        const val KEEP_ALIVE_PING_ACTIVE_SUBSCRIPTION_SERVICE_ID_KEY =
            "keep_alive_ping_active_subscription_service_id_key"
        const val KEEP_ALIVE_PING_APP_BUNDLE_ID_KEY = "keep_alive_ping_app_bundle_id_key"
        const val KEEP_ALIVE_PING_SUBSCRIPTION_STATE_KEY = "keep_alive_ping_subscription_state_key"
        const val USER_NOTIFICATIONS_PERMISSION_PREFERENCE_KEY = "user_notifications_permission_preference_key"
        const val IS_VPN_ENGAGEMENT_NOTIFICATIONS_SUPPORTED = "vpn_engagement_notifications_supported"
        const val APP_MODE_SELECTION_KEY = "app_mode_selection_key"
        const val ANTIMALWARE_FEATURE_ACTIVATION_NOTIFICATIONS_SETTINGS_KEY = "antimalware_feature_activation_notifications_settings"
        const val ANTIMALWARE_MANUAL_SCAN_STATES_NOTIFICATION_SETTINGS_KEY =
            "antimalware_manual_scan_states_notification_settings"
        const val ANTIMALWARE_THREATS_DETECTED_NOTIFICATIONS_SETTINGS_KEY =
            "antimalware_threats_detected_notifications_settings"
        const val APP_ANOMALY_THREATS_DETECTED_NOTIFICATIONS_SETTINGS_KEY =
            "app_anomaly_threats_detected_notifications_settings"
        const val ANTIMALWARE_AUTO_SCAN_TOASTS_SETTINGS_KEY =
            "antimalware_auto_scan_toasts_settings"
        const val ANTIMALWARE_AUTO_SCAN_OVERLAY_SETTINGS_KEY =
            "antimalware_auto_scan_overlay_settings"
        const val APP_ANOMALY_EVENT_OVERLAY_SETTINGS_KEY =
            "app_anomaly_event_overlay_settings"
        const val VPN_ACTIVE_CONNECTION_OPTIONS_FEATURE_SETTINGS =
            "vpn_active_connection_options_feature_settings"
        const val VPN_DRAFT_CONNECTION_OPTIONS_FEATURE_SETTINGS =
            "vpn_draft_connection_options_feature_settings"
        const val VPN_DEFAULT_CONNECTION_OPTIONS_FEATURE_SETTINGS =
            "vpn_default_connection_options_feature_settings"
        const val VPN_PRODUCT_AGREEMENT_STATE_FEATURE_SETTINGS =
            "vpn_product_agreement_state_feature_settings"
        const val VPN_UNSECURED_WIFI_PROTECTION_STATE_FEATURE_SETTINGS =
            "vpn_unsecured_wifi_protection_state_feature_settings"
        const val LAST_SUBSCRIPTION_CHANGE_EVENT_APPID_KEY =
            "last_subscription_change_event_appid_key"
        const val LAST_SUBSCRIPTION_CHANGE_EVENT_STATUS_KEY =
            "last_subscription_change_event_status_key"
        const val ANTIMALWARE_THREATS_NAMES_SETTINGS_KEY = "antimalware_threats_names_settings"
        const val ANTIMALWARE_FIRST_SCAN_MANUAL_COMPLETED_ISSUES_MGMT_KEY =
            "antimalware_first_manual_scan_completed_issues_mgmt_key"
        const val SUBSCRIPTIONS_LIST_SETTINGS_KEY = "list_subscriptions_feature_settings"
        const val SCAM_ALERT_NOTIFICATIONS_SETTINGS = "scam_alert_notifications_settings"
        const val SCAM_ALERT_THREAT_URL_NOTIFICATION_SETTINGS =
            "scam_alert_threat_url_notification_settings"
        const val SCAM_ALERT_THREAT_URL_ALERT_OVERLAY_SETTINGS =
            "scam_alert_threat_url_alert_overlay_settings"

        const val ANTI_THEFT_NOTIFICATIONS_SETTINGS_KEY =
            "anti_theft_notifications_settings"
    }


    /**
     * This must be declared before sharedPreferences, because property initializers run in
     * declaration order and create needs this key.
     */
    private val masterKey: MasterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    /**
     * Key names are encrypted with deterministic AES256_SIV, so the same name always maps to the
     * same stored entry and lookups work. Values use AES256_GCM.
     */
    private val sharedPreferences: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        EVROVIO_SERVICE_ENCRYPTED_SHARED_PREF_NAME,
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    /**
     * Created once and shared by every save method, whereas the two reset methods each request a
     * new Editor.
     */
    private val editor = sharedPreferences.edit()

    fun saveStringValueForKey(key: String, value: String?) {
        editor.putString(key, value).apply()
    }

    fun saveLongValueForKey(key: String, value: Long) {
        editor.putLong(key, value).apply()
    }

    fun saveIntValueForKey(key: String, value: Int) {
        editor.putInt(key, value).apply()
    }

    fun saveFloatValueForKey(key: String, value: Float) {
        editor.putFloat(key, value).apply()
    }

    fun saveBooleanValueForKey(key: String, value: Boolean) {
        editor.putBoolean(key, value).apply()
    }

    fun saveStringSetValueForKey(key: String, value: Set<String>) {
        editor.putStringSet(key, value).apply()
    }

    /**
     * Per the SharedPreferences contract, the returned set must not be modified in place, so copy
     * it before changing it. When the key is absent, the default is returned, which is an empty
     * set unless one is given.
     */
    fun getStringSetValueForKey(key: String, default: Set<String> = emptySet()): Set<String>? {
        return sharedPreferences.getStringSet(key, default)
    }

    /**
     * Returns defaultValue, null unless given, when the key is missing.
     */
    fun getStringValueForKey(key: String, defaultValue: String? = null): String? {
        return sharedPreferences.getString(key, defaultValue)
    }

    /**
     * The numeric and boolean getters default to 0 or false. An absent key cannot be told apart
     * from a stored zero or false unless a distinct default is passed.
     */
    fun getLongValueForKey(key: String, defaultValue: Long = 0L): Long {
        return sharedPreferences.getLong(key, defaultValue)
    }

    fun getIntValueForKey(key: String, defaultValue: Int = 0): Int {
        return sharedPreferences.getInt(key, defaultValue)
    }

    fun getFloatValueForKey(key: String, defaultValue: Float = 0F): Float {
        return sharedPreferences.getFloat(key, defaultValue)
    }

    fun getBooleanValueForKey(key: String, defaultValue: Boolean = false): Boolean {
        return sharedPreferences.getBoolean(key, defaultValue)
    }

    /**
     * After apply, the in-memory map already lacks the key, so an immediate get returns the
     * default even before the disk write finishes.
     */
    fun resetValueForKey(key: String) {
        sharedPreferences.edit().remove(key).apply()
    }

    /**
     * Removes every entry in this preferences file, including the values under all companion keys.
     */
    fun resetAllSharedPrefs() {
        sharedPreferences.edit().clear().apply()
    }

}
