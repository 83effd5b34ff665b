package app.settings

import android.content.Intent

import com.lantavia.evrovio.model.method.commands.EvrovioCommonMethods
import com.lantavia.evrovio.model.method.commands.KarmaMethods
import com.lantavia.evrovio.util.EncryptedSharedPreferencesHelper


import io.flutter.plugin.common.MethodCall

import org.json.JSONObject

/**
 * Persistent settings storage. Settings are stored encrypted using [encryptedPrefs].
 * @see [EncryptedSharedPreferencesHelper]
 */
class SettingsStore(
    private val encryptedPrefs: EncryptedSharedPreferencesHelper
) {

    /**
     * Gets the saved activity class
     *
     * @return Class Activity class in case an activity class is already set, null otherwise
     */
    fun getActivityClass(): Class<*>? {
        var activityClass: Class<*>? = null
        encryptedPrefs.getStringValueForKey("evrovio_service_activity_class_name")?.let {
            // A null or blank stored name yields null without any lookup being tried.
            if (it.isNotBlank()) {
                // Class.forName throws ClassNotFoundException when the stored name no longer
                // resolves, for example after the activity class is renamed. The exception is not
                // caught here and reaches the caller. A successful lookup also initializes the
                // class, so its static initializers run at this point.
                activityClass = Class.forName(it)
            }
        }

        return activityClass
    }

    /**
     * Sets the push notifications configuration for the SDK to use
     *
     * @param pushNotificationsConfigJsonString [String] The configuration in JSON string
     */
    fun setAppPushNotificationsConfig(pushNotificationsConfigJsonString: String) {
        // Kept under its own key, apart from "pushReceiverConfig", so buildServiceIntent does not
        // include this configuration.
        encryptedPrefs.saveStringValueForKey(
            "app_push_notifications_config_key",
            pushNotificationsConfigJsonString
        )
    }

    /**
     * Reads and stores values from the [Intent] containing push notifications configuration
     *
     * @param intent [Intent] The [Intent] containing the push notifications configuration
     */
    fun saveReceiverConfigFromIntent(intent: Intent) {
        // getStringExtra returns null when the extra is absent, and that null is still handed to
        // the store. A call never skips a key just because the intent lacks that extra.
        val pushReceiverConfig = intent.getStringExtra("pushReceiverConfig")
        // The storage keys equal the extra names. buildServiceIntent relies on this to put the
        // values back under the same extras.
        encryptedPrefs.saveStringValueForKey(
            "pushReceiverConfig",
            pushReceiverConfig
        )

        val notificationSettings =
            intent.getStringExtra("permanentServiceNotificationSettings")
        encryptedPrefs.saveStringValueForKey(
            "permanentServiceNotificationSettings",
            notificationSettings
        )
    }

    /**
     * Gets the saved commonFeatureSettings json string
     *
     * @return [String] The commonFeatureSettings json string
     */
    fun getCommonFeatureSettings(): String? {
        return encryptedPrefs.getStringValueForKey("common_feature_settings")
    }

    /**
     * Sets the activity class, stored by its name
     *
     * @param activityClass Class A general Android activity class type
     */
    fun setActivityClass(activityClass: Class<*>?) {
        // The class is kept by its fully qualified name so getActivityClass can resolve it again
        // with Class.forName. A null class is passed on to the store as a null name.
        encryptedPrefs.saveStringValueForKey(
            "evrovio_service_activity_class_name",
            activityClass?.name
        )
    }

    /**
     * Sets the zenlaVexNotificationsSettings json string
     *
     * @param zenlaVexNotificationsSettingsJson [String] The zenlaVexNotificationsSettings json string
     */
    fun setZenlaVexNotificationsSettings(zenlaVexNotificationsSettingsJson: String) {
        encryptedPrefs.saveStringValueForKey(
            "scam_alert_notifications_settings",
            zenlaVexNotificationsSettingsJson
        )
    }

    /**
     * Removes a specific scheduled notification setting from the set of scheduled notifications
     *
     * @param missedScheduledNotificationSetting [String] The scheduled notification to remove
     */
    fun removeScheduledNotification(missedScheduledNotificationSetting: String) {
        val scheduledNotifications = getScheduledNotifications()
        // A null or empty set is left as it is, so removing never creates the key. Removing a
        // value that is not in the set writes back the same contents.
        if (!scheduledNotifications.isNullOrEmpty()) {
            // Works on a copy, so the set returned by getScheduledNotifications is never changed
            // in place. The new set is then saved as a whole.
            val newScheduledNotifications = scheduledNotifications.toMutableSet()
            newScheduledNotifications.remove(missedScheduledNotificationSetting)

            // Uses the same key as addScheduledNotification and getScheduledNotifications; all
            // three must stay in step.
            encryptedPrefs.saveStringSetValueForKey(
                "evrovio_scheduled_notifications_key",
                newScheduledNotifications.toSet()
            )
        }
    }

    /**
     * Gets the active subscription service id for the KeepAlivePingCall
     *
     * @return [String?] The active subscription service id if present, otherwise null
     */
    fun getKeepAlivePingActiveSubscriptionServiceId(): String? {
        return encryptedPrefs.getStringValueForKey("keep_alive_ping_active_subscription_service_id_key")
    }

    /**
     * Sets the state value from the MethodCall (which is parsed to a boolean value)
     *
     * @param call [MethodCall] The received MethodCall
     */
    fun setState(call: MethodCall) {
        // A missing "state" argument, or a value that is not a Boolean such as the string "true",
        // is stored as false.
        val state = call.argument<Any>("state") as? Boolean ?: false

        encryptedPrefs.saveBooleanValueForKey("state", state)
    }

    /**
     * Sets the zenlaVexThreatUrlAlertOverlaySettings json string
     *
     * @param zenlaVexFeatureSettingsJson [String] The zenlaVexThreatUrlAlertOverlaySettings json string
     */
    fun setZenlaVexThreatUrlAlertOverlaySettings(zenlaVexFeatureSettingsJson: String) {
        // Stored under the alert-overlay key, whatever the parameter name says.
        // getZenlaVexThreatUrlAlertOverlaySettings reads it back.
        encryptedPrefs.saveStringValueForKey(
            "scam_alert_threat_url_alert_overlay_settings",
            zenlaVexFeatureSettingsJson
        )
    }

    /**
     * Persists the user's notification permission preference
     *
     * @param userPreference [Boolean] Whether the user has preference for notifications or not
     */
    fun setUserNotificationsPermissionPreference(userPreference: Boolean) {
        encryptedPrefs.saveBooleanValueForKey(
            "user_notifications_permission_preference_key",
            userPreference
        )
    }

    /**
     * Gets the app mode selection from the settings store
     *
     * @return [String?] The app mode selection
     */
    fun getAppModeSelection(): String? {
        return encryptedPrefs.getStringValueForKey("app_mode_selection_key")
    }

    /**
     * Stores the last subscription change app id
     *
     * @param appId [String] The latest subscription change app id
     */
    fun setLastSubscriptionChangeAppId(appId: String) {
        encryptedPrefs.saveStringValueForKey(
            "last_subscription_change_event_appid_key",
            appId
        )
    }

    /**
     * Stores the initialization call params
     *
     * @param call [MethodCall] The received MethodCall
     */
    fun saveInitializeCall(call: MethodCall) {
        // Missing or wrongly typed arguments fall back to defaults: "" for the strings, 5 for both
        // photo limits and false for both flags. Because of the safe cast, a value of another
        // type, such as the string "5", is treated the same as a missing one.
        val partnerIdParam = call.argument<Any>("partnerId") as? String ?: ""
        val appIdParam = call.argument<Any>("appId") as? String ?: ""
        val firebaseIdParam = call.argument<Any>("firebaseId") as? String ?: ""
        val clientIdParam = call.argument<Any>("clientId") as? String ?: ""
        val productIdWhitelistParam =
            call.argument<Any>("productIdWhitelist") as? String ?: ""
        // Only an Int passes this cast. A Long or Double with the same number, e.g. 10L, is
        // replaced by 5.
        val appLockMaxPhotosParam =
            call.argument<Any>("appLockMaxPhotos") as? Int ?: 5
        val antiTheftMaxPhotosParam =
            call.argument<Any>("antiTheftMaxPhotos") as? Int ?: 5
        val typeLoginParam = call.argument<Any>("typeLogin") as? String ?: ""
        // This one has no default, so an absent argument reaches the store as null instead of "".
        val revokedVpnNotificationParam =
            call.argument<Any>("revokedVpnNotification") as? String
        val vpnEngagementNotificationsSupportedParam =
            call.argument<Any>("vpnEngagementNotificationsSupported") as? Boolean ?: false
        val fentaRelTunnelModeWithFirewallParam =
            call.argument<Any>("fentaRelTunnelModeWithFirewall") as? Boolean ?: false

        // Every value is written on each call. An argument left out of a later initialize call
        // therefore stores its default above and does not keep the earlier value.
        encryptedPrefs.saveStringValueForKey("partnerId", partnerIdParam)
        encryptedPrefs.saveStringValueForKey("appId", appIdParam)
        encryptedPrefs.saveStringValueForKey("firebaseId", firebaseIdParam)
        encryptedPrefs.saveStringValueForKey("clientId", clientIdParam)
        encryptedPrefs.saveStringValueForKey(
            "productIdWhitelist",
            productIdWhitelistParam
        )
        // Stored as an int so buildInitializeCall can read it back with getIntValueForKey.
        encryptedPrefs.saveIntValueForKey(
            "appLockMaxPhotos",
            appLockMaxPhotosParam
        )
        encryptedPrefs.saveIntValueForKey(
            "antiTheftMaxPhotos",
            antiTheftMaxPhotosParam
        )
        encryptedPrefs.saveStringValueForKey("typeLogin", typeLoginParam)
        encryptedPrefs.saveStringValueForKey(
            "revokedVpnNotification",
            revokedVpnNotificationParam
        )
        encryptedPrefs.saveBooleanValueForKey(
            "fentaRelTunnelModeWithFirewall",
            fentaRelTunnelModeWithFirewallParam
        )
        encryptedPrefs.saveBooleanValueForKey(
            "vpn_engagement_notifications_supported",
            vpnEngagementNotificationsSupportedParam
        )
    }

    /**
     * Constructs the [Intent] for the SDK service which contains the push notification configurations.
     *
     * @return [Intent?] The Intent with the notifications configurations in its extras if such configurations exist, otherwise null
     */
    fun buildServiceIntent(): Intent? {
        val intent = Intent()
        val permanentServiceNotificationSettings =
            encryptedPrefs.getStringValueForKey("permanentServiceNotificationSettings")
        val pushReceiverConfig =
            encryptedPrefs.getStringValueForKey("pushReceiverConfig")

        // The intent is returned when at least one of the two values is non-blank. The other extra
        // is still added and may be null or blank, so a receiver has to check each extra on its
        // own. Example: with only pushReceiverConfig stored, the returned intent's
        // permanentServiceNotificationSettings extra is null.
        return if (!permanentServiceNotificationSettings.isNullOrBlank() || !pushReceiverConfig.isNullOrBlank()) {
            intent.putExtra(
                "permanentServiceNotificationSettings",
                permanentServiceNotificationSettings
            )
            intent.putExtra("pushReceiverConfig", pushReceiverConfig)

            intent
        } else {
            // When both values are null or blank the caller gets null, not an intent with empty
            // extras.
            null
        }
    }

    /**
     * Stores the last subscription change status
     *
     * @param status [String] The latest subscription change status
     */
    fun setLastSubscriptionChangeStatus(status: String) {
        encryptedPrefs.saveStringValueForKey(
            "last_subscription_change_event_status_key",
            status
        )
    }

    /**
     * Builds the [MethodCall] for setting the SDK analytics collection setting with the stored state
     *
     * @return [MethodCall] The MethodCall for setting the SDK analytics collection setting with the stored state
     */
    fun buildAnalyticsCollectionCall(): MethodCall {
        val jsonObject = JSONObject()

        // Reads the flag written by setState, so the built call carries the last stored state. The
        // single "state" entry uses the same name that setState reads from its argument.
        jsonObject.put("state", encryptedPrefs.getBooleanValueForKey("state"))
        return MethodCall(KarmaMethods.SET_KARMA_ANALYTICS_COLLECTION_ENABLED.getMethodName(), jsonObject)
    }

    /**
     * Sets the scanCompletedNotificationSettings json string
     *
     * @param scanCompletedNotificationSettingsJson [String] The scanCompletedNotificationSettings json string
     */
    fun setScanCompletedNotificationSettings(scanCompletedNotificationSettingsJson: String) {
        encryptedPrefs.saveStringValueForKey(
            "scan_completed_notification_settings",
            scanCompletedNotificationSettingsJson
        )
    }

    /**
     * Builds the [MethodCall] for setting the SDK initialization parameters with ALL stored params
     *
     * @return [MethodCall] The MethodCall for setting the SDK initialization parameters with ALL stored params
     */
    fun buildInitializeCall(): MethodCall {
        // Every key read here must match the key written in saveInitializeCall, including the
        // snake_case "vpn_engagement_notifications_supported". Renaming one side leaves the value
        // out of the rebuilt call.
        val jsonObject = JSONObject()

        // org.json's JSONObject.put removes the key when the value is null, so a string that reads
        // back as null is left out of the JSON rather than sent as JSON null. After
        // saveInitializeCall the other strings are stored as "" at worst, so
        // revokedVpnNotification is the one that can be left out this way.
        jsonObject.put("partnerId", encryptedPrefs.getStringValueForKey("partnerId"))
        jsonObject.put("appId", encryptedPrefs.getStringValueForKey("appId"))
        jsonObject.put("firebaseId", encryptedPrefs.getStringValueForKey("firebaseId"))
        jsonObject.put("clientId", encryptedPrefs.getStringValueForKey("clientId"))
        jsonObject.put("productIdWhitelist", encryptedPrefs.getStringValueForKey("productIdWhitelist"))
        // Both photo limits are read as ints, matching the saveIntValueForKey writes in
        // saveInitializeCall. Reading them with another getter would not match the stored type.
        jsonObject.put("appLockMaxPhotos", encryptedPrefs.getIntValueForKey("appLockMaxPhotos"))
        jsonObject.put("antiTheftMaxPhotos", encryptedPrefs.getIntValueForKey("antiTheftMaxPhotos"))
        jsonObject.put("typeLogin", encryptedPrefs.getStringValueForKey("typeLogin"))
        jsonObject.put("revokedVpnNotification", encryptedPrefs.getStringValueForKey("revokedVpnNotification"))
        jsonObject.put("fentaRelTunnelModeWithFirewall", encryptedPrefs.getBooleanValueForKey("fentaRelTunnelModeWithFirewall"))
        // The JSON key here is the camelCase name that saveInitializeCall reads from its argument,
        // not the snake_case storage key.
        jsonObject.put("vpnEngagementNotificationsSupported", encryptedPrefs.getBooleanValueForKey("vpn_engagement_notifications_supported"))

        // The JSON keys use the same names that saveInitializeCall reads from its argument.
        return MethodCall(EvrovioCommonMethods.INITIALIZE.getMethodName(), jsonObject)
    }

    /**
     * Sets the antiTheftFeatureSettings json string
     *
     * @param antiTheftFeatureSettingsJson [String] The antiTheftFeatureSettings json string
     */
    fun setAntiTheftFeatureSettings(antiTheftFeatureSettingsJson: String) {
        encryptedPrefs.saveStringValueForKey(
            "anti_theft_feature_settings",
            antiTheftFeatureSettingsJson
        )
    }

    /**
     * Sets the antiTheftNotificationsSettings json string
     *
     * @param antiTheftNotificationsSettingsJson [String] The antiTheftNotificationsSettings json string
     */
    fun setAntiTheftNotificationsSettings(antiTheftNotificationsSettingsJson: String) {
        encryptedPrefs.saveStringValueForKey(
            "anti_theft_notifications_settings",
            antiTheftNotificationsSettingsJson
        )
    }

    /**
     * Gets the saved flag for the first manual scan being completed
     *
     * @return [Boolean] The flag for the first manual scan being completed
     */
    fun isFirstManualScanCompleted(): Boolean {
        // Defaults to false, so a flag that was never written reads as not completed. In this
        // class the flag is only written as true, by setFirstManualScanCompleted.
        return encryptedPrefs.getBooleanValueForKey("antimalware_first_manual_scan_completed_issues_mgmt_key", defaultValue = false)
    }

    /**
     * Sets the antimalwareAutoScanOverlaySettings json string
     *
     * @param antimalwareAutoScanOverlaySettingsJson [String] The antimalwareAutoScanOverlaySettings json string
     */
    fun setAntimalwareAutoScanOverlaySettings(antimalwareAutoScanOverlaySettingsJson: String) {
        encryptedPrefs.saveStringValueForKey(
            "antimalware_auto_scan_overlay_settings",
            antimalwareAutoScanOverlaySettingsJson
        )
    }

    /**
     * Gets the saved flag for the new password manager notification being triggered
     *
     * @return [Boolean] The flag for the new password manager notification being triggered
     */
    fun isNewPasswordManagerNotificationTriggered(): Boolean {
        // Defaults to false; in this class the flag is only written as true, and
        // resetNewPasswordManagerNotificationTriggered is the way back.
        return encryptedPrefs.getBooleanValueForKey("new_password_manager_notification_triggered_key", defaultValue = false)
    }

    /**
     * Sets the antimalwareAutoScanToastsSettings json string
     *
     * @param antimalwareAutoScanToastsSettingsJson [String] The antimalwareAutoScanToastsSettings json string
     */
    fun setAntimalwareAutoScanToastsSettings(antimalwareAutoScanToastsSettingsJson: String) {
        encryptedPrefs.saveStringValueForKey(
            "antimalware_auto_scan_toasts_settings",
            antimalwareAutoScanToastsSettingsJson
        )
    }

    /**
     * Gets the saved flag for the new web protection notification being triggered
     *
     * @return [Boolean] The flag for the new web protection notification being triggered
     */
    fun isNewFentaRelNotificationTriggered(): Boolean {
        // Defaults to false; in this class the flag is only written as true, by
        // setNewFentaRelNotificationTriggered.
        return encryptedPrefs.getBooleanValueForKey("new_web_protection_notification_triggered_key", defaultValue = false)
    }

    /**
     * Sets the antimalwareFeatureActivationNotificationsSettings json string
     *
     * @param antimalwareFeatureActivationNotificationsSettingsJson [String] The antimalwareFeatureActivationNotificationsSettings json string
     */
    fun setAntimalwareFeatureActivationNotificationsSettings(antimalwareFeatureActivationNotificationsSettingsJson: String) {
        encryptedPrefs.saveStringValueForKey(
            "antimalware_feature_activation_notifications_settings",
            antimalwareFeatureActivationNotificationsSettingsJson
        )
    }

    /**
     * Gets the saved flag for the update to DIP notification being triggered
     *
     * @return [Boolean] The flag for the update to DIP notification being triggered
     */
    fun isUpdateToDipNotificationTriggered(): Boolean {
        // Defaults to false; in this class the flag is only written as true, by
        // setUpdateToDipNotificationTriggered.
        return encryptedPrefs.getBooleanValueForKey("update_to_dip_notification_triggered_key", defaultValue = false)
    }

    /**
     * Gets the saved scanCompletedNotificationSettings json string
     *
     * @return [String] The scanCompletedNotificationSettings json string
     */
    fun getScanCompletedNotificationSettings(): String? {
        return encryptedPrefs.getStringValueForKey("scan_completed_notification_settings")
    }

    /**
     * Sets the antimalwareManualScanStatesNotificationSettings json string
     *
     * @param antimalwareManualScanStatesNotificationSettingsJson [String] The antimalwareManualScanStatesNotificationSettings json string
     */
    fun setAntimalwareManualScanStatesNotificationSettings(antimalwareManualScanStatesNotificationSettingsJson: String) {
        encryptedPrefs.saveStringValueForKey(
            "antimalware_manual_scan_states_notification_settings",
            antimalwareManualScanStatesNotificationSettingsJson
        )
    }

    /**
     * Gets the saved antiTheftFeatureSettings json string
     *
     * @return [String] The antiTheftFeatureSettings json string
     */
    fun getAntiTheftFeatureSettings(): String? {
        return encryptedPrefs.getStringValueForKey("anti_theft_feature_settings")
    }

    /**
     * Gets the app bundle ID for the KeepAlivePingCall
     *
     * @return [String?] The app bundle ID if present, otherwise null
     */
    fun getKeepAlivePingAppBundleId(): String? {
        return encryptedPrefs.getStringValueForKey("keep_alive_ping_app_bundle_id_key")
    }

    /**
     * Sets the antimalwareThreatsDetectedNotificationsSettings json string
     *
     * @param antimalwareThreatsDetectedNotificationsSettingsJson [String] The antimalwareThreatsDetectedNotificationsSettings json string
     */
    fun setAntimalwareThreatsDetectedNotificationsSettings(antimalwareThreatsDetectedNotificationsSettingsJson: String) {
        encryptedPrefs.saveStringValueForKey(
            "antimalware_threats_detected_notifications_settings",
            antimalwareThreatsDetectedNotificationsSettingsJson
        )
    }

    /**
     * Sets the zenlaVexThreatUrlNotificationSettings json string
     *
     * @param zenlaVexFeatureSettingsJson [String] The zenlaVexThreatUrlNotificationSettings json string
     */
    fun setZenlaVexThreatUrlNotificationSettings(zenlaVexFeatureSettingsJson: String) {
        // Stored under the notification key, whatever the parameter name says.
        // getZenlaVexThreatUrlNotificationSettings reads it back.
        encryptedPrefs.saveStringValueForKey(
            "scam_alert_threat_url_notification_settings",
            zenlaVexFeatureSettingsJson
        )
    }

    /**
     * Gets the saved antiTheftNotificationsSettings json string
     *
     * @return [String] The antiTheftNotificationsSettings json string
     */
    fun getAntiTheftNotificationsSettings(): String? {
        return encryptedPrefs.getStringValueForKey("anti_theft_notifications_settings")
    }

    /**
     * Gets the subscription state for the KeepAlivePingCall
     *
     * @return [String?] The subscription state if present, otherwise null
     */
    fun getKeepAlivePingSubscriptionState(): String? {
        return encryptedPrefs.getStringValueForKey("keep_alive_ping_subscription_state_key")
    }

    /**
     * Sets the antimalwareThreatsNamesSettings json string
     *
     * @param antimalwareThreatsNamesSettingsJson [String] The antimalwareThreatsNamesSettings json string
     */
    fun setAntimalwareThreatsNamesSettings(antimalwareThreatsNamesSettingsJson: String) {
        encryptedPrefs.saveStringValueForKey(
            "antimalware_threats_names_settings",
            antimalwareThreatsNamesSettingsJson
        )
    }

    /**
     * Adds a scheduled notification setting to the set of scheduled notifications
     *
     * @param missedScheduleNotificationSetting [String] The scheduled notification to add
     */
    fun addScheduledNotification(missedScheduleNotificationSetting: String) {
        // A missing set is treated as empty, so the first add creates it. Adding a value that is
        // already present leaves the set unchanged, because a Set holds each string once.
        val oldNotifications = getScheduledNotifications() ?: emptySet()
        val newScheduledNotifications = oldNotifications.toMutableSet()
        newScheduledNotifications.add(missedScheduleNotificationSetting)

        // The whole set is written back under the key shared with getScheduledNotifications and
        // removeScheduledNotification.
        encryptedPrefs.saveStringSetValueForKey(
            "evrovio_scheduled_notifications_key",
            newScheduledNotifications.toSet()
        )
    }

    /**
     * Gets the saved antimalwareAutoScanOverlaySettings json string
     *
     * @return [String] The antimalwareAutoScanOverlaySettings json string
     */
    fun getAntimalwareAutoScanOverlaySettings(): String? {
        return encryptedPrefs.getStringValueForKey("antimalware_auto_scan_overlay_settings")
    }

    /**
     * Returns the latest subscription change app id
     *
     * @return [String?] The latest subscription change app id
     */
    fun getLastSubscriptionChangeAppId(): String? {
        return encryptedPrefs.getStringValueForKey("last_subscription_change_event_appid_key")
    }

    /**
     * Sets the pelriDorEventOverlaySettings json string
     *
     * @param pelriDorEventOverlaySettingsJson [String] The pelriDorEventOverlaySettings json string
     */
    fun setPelriDorEventOverlaySettings(pelriDorEventOverlaySettingsJson: String) {
        encryptedPrefs.saveStringValueForKey(
            "app_anomaly_event_overlay_settings",
            pelriDorEventOverlaySettingsJson
        )
    }

    /**
     * Sets the fentaRelFeatureSettings json string
     *
     * @param fentaRelFeatureSettingsJson [String] The fentaRelFeatureSettings json string
     */
    fun setFentaRelFeatureSettings(fentaRelFeatureSettingsJson: String) {
        encryptedPrefs.saveStringValueForKey(
            "web_protection_feature_settings",
            fentaRelFeatureSettingsJson
        )
    }

    /**
     * Gets the saved antimalwareAutoScanToastsSettings json string
     *
     * @return [String] The antimalwareAutoScanToastsSettings json string
     */
    fun getAntimalwareAutoScanToastsSettings(): String? {
        return encryptedPrefs.getStringValueForKey("antimalware_auto_scan_toasts_settings")
    }

    /**
     * Returns the latest subscription change status
     *
     * @return [String?] The latest subscription change status
     */
    fun getLastSubscriptionChangeStatus(): String? {
        return encryptedPrefs.getStringValueForKey("last_subscription_change_event_status_key")
    }

    /**
     * Sets the pelriDorThreatsDetectedNotificationsSettings json string
     *
     * @param pelriDorThreatsDetectedNotificationsSettingsJson [String] The pelriDorThreatsDetectedNotificationsSettings json string
     */
    fun setPelriDorThreatsDetectedNotificationsSettings(pelriDorThreatsDetectedNotificationsSettingsJson: String) {
        encryptedPrefs.saveStringValueForKey(
            "app_anomaly_threats_detected_notifications_settings",
            pelriDorThreatsDetectedNotificationsSettingsJson
        )
    }

    /**
     * Returns the saved push notifications configuration for the SDK
     *
     * @return [String?] The push notifications configuration if it exists, otherwise null
     */
    fun getAppPushNotificationsConfig(): String? {
        return encryptedPrefs.getStringValueForKey("app_push_notifications_config_key")
    }

    /**
     * Gets the saved antimalwareFeatureActivationNotificationsSettings json string
     *
     * @return [String] The antimalwareFeatureActivationNotificationsSettings json string
     */
    fun getAntimalwareFeatureActivationNotificationsSettings(): String? {
        return encryptedPrefs.getStringValueForKey("antimalware_feature_activation_notifications_settings")
    }

    /**
     * Gets the saved zenlaVexNotificationsSettings json string
     *
     * @return [String] The zenlaVexNotificationsSettings json string
     */
    fun getZenlaVexNotificationsSettings(): String? {
        return encryptedPrefs.getStringValueForKey("scam_alert_notifications_settings")
    }

    /**
     * Sets the appLockFeatureSettings json string
     *
     * @param appLockFeatureSettingsJson [String] The appLockFeatureSettings json string
     */
    fun setAppLockFeatureSettings(appLockFeatureSettingsJson: String) {
        encryptedPrefs.saveStringValueForKey(
            "app_lock_feature_settings",
            appLockFeatureSettingsJson
        )
    }

    /**
     * Gets the saved zenlaVexThreatUrlAlertOverlaySettings json string
     *
     * @return [String] The zenlaVexThreatUrlAlertOverlaySettings json string
     */
    fun getZenlaVexThreatUrlAlertOverlaySettings(): String? {
        return encryptedPrefs.getStringValueForKey("scam_alert_threat_url_alert_overlay_settings")
    }

    /**
     * Gets the saved antimalwareManualScanStatesNotificationSettings json string
     *
     * @return [String] The antimalwareManualScanStatesNotificationSettings json string
     */
    fun getAntimalwareManualScanStatesNotificationSettings(): String? {
        return encryptedPrefs.getStringValueForKey("antimalware_manual_scan_states_notification_settings")
    }

    /**
     * Gets the saved zenlaVexThreatUrlNotificationSettings json string
     *
     * @return [String] The zenlaVexThreatUrlNotificationSettings json string
     */
    fun getZenlaVexThreatUrlNotificationSettings(): String? {
        return encryptedPrefs.getStringValueForKey("scam_alert_threat_url_notification_settings")
    }

    /**
     * Sets the app mode selection in the settings store
     *
     * @param selection [String?] The app mode selection
     */
    fun setAppModeSelection(selection: String?) {
        // A null selection is passed on to the store as it is. resetAppModeSelection goes through
        // resetValueForKey instead.
        encryptedPrefs.saveStringValueForKey("app_mode_selection_key", selection)
    }

    /**
     * Gets the set with scheduled notification settings (if any)
     *
     * @return [Set<String>?] The scheduled notifications if exists, otherwise null
     */
    fun getScheduledNotifications(): Set<String>? {
        return encryptedPrefs.getStringSetValueForKey("evrovio_scheduled_notifications_key")
    }

    /**
     * Gets the saved antimalwareThreatsDetectedNotificationsSettings json string
     *
     * @return [String] The antimalwareThreatsDetectedNotificationsSettings json string
     */
    fun getAntimalwareThreatsDetectedNotificationsSettings(): String? {
        return encryptedPrefs.getStringValueForKey("antimalware_threats_detected_notifications_settings")
    }

    /**
     * Returns the saved user's notification permission preference (if not found, returns true)
     *
     * @return [Boolean] Whether the user has preference for notifications or not
     */
    fun isUserNotificationsPermissionEnabled(): Boolean {
        // Defaults to true, unlike the other flags here. With no stored preference, notifications
        // count as enabled.
        return encryptedPrefs.getBooleanValueForKey("user_notifications_permission_preference_key", defaultValue = true)
    }

    /**
     * Sets the belbeDexNotificationsSettings json string
     *
     * @param belbeDexNotificationsSettingsJson [String] The belbeDexNotificationsSettings json string
     */
    fun setBelbeDexNotificationsSettings(belbeDexNotificationsSettingsJson: String) {
        encryptedPrefs.saveStringValueForKey(
            "chat_protection_notifications_settings",
            belbeDexNotificationsSettingsJson
        )
    }

    /**
     * Gets the saved fentaRelFeatureSettings json string
     *
     * @return [String] The fentaRelFeatureSettings json string
     */
    fun getFentaRelFeatureSettings(): String? {
        return encryptedPrefs.getStringValueForKey("web_protection_feature_settings")
    }

    /**
     * Gets the saved antimalwareThreatsNamesSettings json string
     *
     * @return [String] The antimalwareThreatsNamesSettings json string
     */
    fun getAntimalwareThreatsNamesSettings(): String? {
        return encryptedPrefs.getStringValueForKey("antimalware_threats_names_settings")
    }

    /**
     * Resets the app mode selection from the settings store
     */
    fun resetAppModeSelection() {
        encryptedPrefs.resetValueForKey("app_mode_selection_key")
    }

    /**
     * Sets the belbeDexThreatUrlAlertOverlaySettings json string
     *
     * @param belbeDexFeatureSettingsJson [String] The belbeDexThreatUrlAlertOverlaySettings json string
     */
    fun setBelbeDexThreatUrlAlertOverlaySettings(belbeDexFeatureSettingsJson: String) {
        // Writes to the alert-overlay key, so the value is read back by
        // getBelbeDexThreatUrlAlertOverlaySettings. No separate chat protection feature
        // settings key is written here.
        encryptedPrefs.saveStringValueForKey(
            "chat_protection_threat_url_alert_overlay_settings",
            belbeDexFeatureSettingsJson
        )
    }

    /**
     * Resets the saved flag for the first manual scan being completed (separate flag for issues management)
     */
    fun resetFirstManualScanCompleted() {
        encryptedPrefs.resetValueForKey("antimalware_first_manual_scan_completed_issues_mgmt_key")
    }

    /**
     * Gets the saved pelriDorEventOverlaySettings json string
     *
     * @return [String] The pelriDorEventOverlaySettings json string
     */
    fun getPelriDorEventOverlaySettings(): String? {
        return encryptedPrefs.getStringValueForKey("app_anomaly_event_overlay_settings")
    }

    /**
     * Sets the belbeDexThreatUrlNotificationSettings json string
     *
     * @param belbeDexFeatureSettingsJson [String] The belbeDexThreatUrlNotificationSettings json string
     */
    fun setBelbeDexThreatUrlNotificationSettings(belbeDexFeatureSettingsJson: String) {
        // Read back by getBelbeDexThreatUrlNotificationSettings, which uses the same key.
        encryptedPrefs.saveStringValueForKey(
            "chat_protection_threat_url_notification_settings",
            belbeDexFeatureSettingsJson
        )
    }

    /**
     * Resets the active subscription service id for the KeepAlivePingCall
     */
    fun resetKeepAlivePingActiveSubscriptionServiceId() {
        encryptedPrefs.resetValueForKey("keep_alive_ping_active_subscription_service_id_key")
    }

    /**
     * Gets the saved pelriDorThreatsDetectedNotificationsSettings json string
     *
     * @return [String] The pelriDorThreatsDetectedNotificationsSettings json string
     */
    fun getPelriDorThreatsDetectedNotificationsSettings(): String? {
        return encryptedPrefs.getStringValueForKey("app_anomaly_threats_detected_notifications_settings")
    }

    /**
     * Resets the app bundle ID for the KeepAlivePingCall
     */
    fun resetKeepAlivePingAppBundleId() {
        encryptedPrefs.resetValueForKey("keep_alive_ping_app_bundle_id_key")
    }

    /**
     * Resets the subscription state for the KeepAlivePingCall
     */
    fun resetKeepAlivePingSubscriptionState() {
        encryptedPrefs.resetValueForKey("keep_alive_ping_subscription_state_key")
    }

    /**
     * Sets the commonFeatureSettings json string
     *
     * @param commonFeatureSettingsJson [String] The commonFeatureSettings json string
     */
    fun setCommonFeatureSettings(commonFeatureSettingsJson: String) {
        encryptedPrefs.saveStringValueForKey(
            "common_feature_settings",
            commonFeatureSettingsJson
        )
    }

    /**
     * Gets the saved appLockFeatureSettings json string
     *
     * @return [String] The appLockFeatureSettings json string
     */
    fun getAppLockFeatureSettings(): String? {
        return encryptedPrefs.getStringValueForKey("app_lock_feature_settings")
    }

    /**
     * Resets the latest subscription change app id
     */
    fun resetLastSubscriptionChangeAppId() {
        encryptedPrefs.resetValueForKey("last_subscription_change_event_appid_key")
    }

    /**
     * Sets the active subscription service id for the KeepAlivePingCall
     *
     * @param subscriptionServiceId [String?] The active subscription service id
     */
    fun setKeepAlivePingActiveSubscriptionServiceId(subscriptionServiceId: String?) {
        // A null id is passed on to the store as it is.
        // resetKeepAlivePingActiveSubscriptionServiceId goes through resetValueForKey instead.
        encryptedPrefs.saveStringValueForKey("keep_alive_ping_active_subscription_service_id_key", subscriptionServiceId)
    }

    /**
     * Resets the latest subscription change status
     */
    fun resetLastSubscriptionChangeStatus() {
        encryptedPrefs.resetValueForKey("last_subscription_change_event_status_key")
    }

    /**
     * Gets the saved belbeDexNotificationsSettings json string
     *
     * @return [String] The belbeDexNotificationsSettings json string
     */
    fun getBelbeDexNotificationsSettings(): String? {
        return encryptedPrefs.getStringValueForKey("chat_protection_notifications_settings")
    }

    /**
     * Resets the saved flag for the new password manager notification being triggered
     */
    fun resetNewPasswordManagerNotificationTriggered() {
        encryptedPrefs.resetValueForKey("new_password_manager_notification_triggered_key")
    }

    /**
     * Sets the app bundle ID for the KeepAlivePingCall
     */
    fun setKeepAlivePingAppBundleId(appBundleId: String) {
        encryptedPrefs.saveStringValueForKey("keep_alive_ping_app_bundle_id_key", appBundleId)
    }

    /**
     * Sets the flag for the first manual scan being completed (separate flag for issues management)
     */
    fun setFirstManualScanCompleted() {
        // There is no setter for false in this class; going back goes through
        // resetFirstManualScanCompleted.
        encryptedPrefs.saveBooleanValueForKey("antimalware_first_manual_scan_completed_issues_mgmt_key", value = true)
    }

    /**
     * Gets the saved belbeDexThreatUrlAlertOverlaySettings json string
     *
     * @return [String] The belbeDexThreatUrlAlertOverlaySettings json string
     */
    fun getBelbeDexThreatUrlAlertOverlaySettings(): String? {
        return encryptedPrefs.getStringValueForKey("chat_protection_threat_url_alert_overlay_settings")
    }

    /**
     * Sets the flag for the new password manager notification being triggered
     */
    fun setNewPasswordManagerNotificationTriggered() {
        encryptedPrefs.saveBooleanValueForKey("new_password_manager_notification_triggered_key", value = true)
    }

    /**
     * Sets the subscription state for the KeepAlivePingCall
     *
     * @param subscriptionState [String] The subscription state
     */
    fun setKeepAlivePingSubscriptionState(subscriptionState: String) {
        encryptedPrefs.saveStringValueForKey("keep_alive_ping_subscription_state_key", subscriptionState)
    }

    /**
     * Sets the flag for the new web protection notification being triggered
     */
    fun setNewFentaRelNotificationTriggered() {
        encryptedPrefs.saveBooleanValueForKey("new_web_protection_notification_triggered_key", value = true)
    }

    /**
     * Sets the flag for the update to DIP notification being triggered
     */
    fun setUpdateToDipNotificationTriggered() {
        encryptedPrefs.saveBooleanValueForKey("update_to_dip_notification_triggered_key", value = true)
    }

    /**
     * Gets the saved belbeDexThreatUrlNotificationSettings json string
     *
     * @return [String] The belbeDexThreatUrlNotificationSettings json string
     */
    fun getBelbeDexThreatUrlNotificationSettings(): String? {
        return encryptedPrefs.getStringValueForKey("chat_protection_threat_url_notification_settings")
    }
}
