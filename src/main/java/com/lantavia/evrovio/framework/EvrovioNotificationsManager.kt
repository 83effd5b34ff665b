/*
 * Decides whether and how the service's notifications are shown.
 * initPermanentServiceNotificationSettings reads permanent-notification settings from a launch
 * Intent and loads the user's stored notification preference. The two getters then build
 * Notification objects from those settings, and attemptShowNotification posts a notification only
 * when the system allows it and the user flag is set. Settings and the user flag live in memory,
 * and the flag is also written to the SettingsStore. Until
 * initPermanentServiceNotificationSettings has run, the settings are null, so both getters produce
 * no new notification.
 */
package com.lantavia.evrovio.framework

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.PermanentNotificationDriver
import com.lantavia.evrovio.util.getPermanentNotification
import com.lantavia.evrovio.util.resolveAppNameByPackage
import com.squareup.moshi.Moshi
import resources.R
import app.settings.SettingsStore

class EvrovioNotificationsManager(context: Context,
                                private val offlineServiceSettingsStoreManager: SettingsStore,
                                private val moshi: Moshi,
                                private val permanentNotificationDriver: PermanentNotificationDriver) {

    /**
     * Fetched once from the constructor's context; the context itself is not kept.
     */
    private val notificationManager =
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    /**
     * Last permanent notification that was built successfully. getPermanentServiceNotification
     * falls back to it when a new build fails or the settings are null.
     */
    private var permanentNotification: Notification? = null
    /**
     * Starts as true, so attemptShowNotification can post notifications before
     * initPermanentServiceNotificationSettings loads the stored preference.
     */
    private var isNotificationsPermissionEnabledByUser = true

    /**
     * Null when no permanent notification is required or when createSettings yields none.
     */
    var permanentServiceNotificationSettings: NotificationSettings? = null

    fun areNotificationsEnabled(): Boolean {
        val areNotificationsEnables = notificationManager.areNotificationsEnabled()
        DebugLogger.i(tag = PLUGIN_TAG,
                      "areNotificationsEnabled: $areNotificationsEnables")
        return areNotificationsEnables;
    }
    
    @SuppressLint("MissingPermission")
    fun attemptShowNotification(context: Context, notification: Notification?, notificationId: Int) {
        // All three checks must pass; otherwise the call does nothing and reports nothing.
        if (areNotificationsEnabled() && isNotificationsPermissionEnabledByUser && notification != null) {
            NotificationManagerCompat.from(context).notify(notificationId, notification)
        }
    }

    fun dismissNotificationAndMarkHandled(notificationId: Int) {
        stopNotificationIfActive(notificationId)
        // For id 40 only, the settings store also records that the new password manager
        // notification was triggered; any other id is just cancelled if active.
        if (notificationId == 40) {
            offlineServiceSettingsStoreManager.setNewPasswordManagerNotificationTriggered()
        }
    }
    
    fun getParentPermanentServiceNotification(context: Context): Notification? {
        try {
            val callerApplicationId = context.packageName
            val callerApplicationName = resolveAppNameByPackage(context, callerApplicationId)
            // Yields null when there are no settings. Only the icon and channel come from the
            // settings; the title embeds the caller app's resolved name and the message is a fixed
            // string resource.
            return permanentServiceNotificationSettings?.let { notificationSettings ->
                val channelId = notificationSettings.channelSettings
                val parentPermanentNotificationTitle =
                        context.getString(
                        R.string.parentPermanentNotificationTitle,
                                callerApplicationName)
                val parentPermanentNotificationMessage =
                        context.getString(
                        R.string.parentPermanentNotificationMessage)
                return@let getPermanentNotification(
                        context,
                        parentPermanentNotificationTitle,
                        parentPermanentNotificationMessage,
                        notificationSettings.iconResName,
                        notificationSettings.iconResDefType,
                        channelId, 300)
            }
        } catch (e: Exception) {
            // A failure anywhere, including app name resolution or string lookup, returns null
            // instead of propagating.
            DebugLogger.w(PLUGIN_TAG,"getParentPermanentServiceNotification: failed to create Parent PermanentServiceNotification: $e")
            return null
        }
    }
    
    fun getPermanentServiceNotification(context: Context): Notification? {
        // This local shadows the field, so a failed or skipped build cannot overwrite the cached
        // notification.
        var permanentNotification: Notification? = null
        try {
            permanentServiceNotificationSettings?.let { notificationSettings ->
                val channelId = notificationSettings.channelSettings
                permanentNotification = getPermanentNotification(
                        context,
                        notificationSettings.title,
                        notificationSettings.message,
                        notificationSettings.iconResName,
                        notificationSettings.iconResDefType,
                        channelId, 300)
            }
        } catch (e: Exception) {
            DebugLogger.w(PLUGIN_TAG,"getPermanentServiceNotification: failed to create PermanentServiceNotification: $e")
        }

        // For example, after one successful build, a later build that throws still returns the
        // earlier notification.
        if (permanentNotification != null) {
            this.permanentNotification = permanentNotification
        }

        return this.permanentNotification
    }
    
    fun initPermanentServiceNotificationSettings(intent: Intent, context: Context) {
        val permanentServiceNotificationSettingsValue =
                if (!permanentNotificationDriver.resolveIsPermanentNotificationRequired(context)) {
                    null
                } else {
                    intent.getStringExtra("permanentServiceNotificationSettings")
                }

        permanentServiceNotificationSettings = NotificationSettings
                .createSettings(permanentServiceNotificationSettingsValue, moshi)

        // Re-read on every init, which replaces any in-memory value set earlier by
        // updateNotificationsPermissionByUser.
        isNotificationsPermissionEnabledByUser =
                offlineServiceSettingsStoreManager.isUserNotificationsPermissionEnabled()
    }

    fun isNotificationActive(notificationId: Int): Boolean {
        // Scans the currently active notifications for the first one with a matching id.
        val activeNotification = notificationManager.activeNotifications.find { it.id == notificationId }
        return activeNotification?.notification  != null
    }

    fun stopNotification(notificationId: Int) {
        notificationManager.cancel(notificationId)
    }

    /**
     * Checks activity first, so cancel is only issued for a notification that is currently shown.
     */
    fun stopNotificationIfActive(notificationId: Int) {
        if (isNotificationActive(notificationId)) {
            stopNotification(notificationId)
        }
    }
    
    fun updateNotificationsPermissionByUser(isEnabled: Boolean) {
        // Changes the in-memory flag immediately, which affects the next attemptShowNotification,
        // and also persists the choice through the settings store.
        isNotificationsPermissionEnabledByUser = isEnabled
        offlineServiceSettingsStoreManager.setUserNotificationsPermissionPreference(isEnabled)
    }
}
