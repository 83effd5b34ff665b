/*
 * Turns a scheduled engagement notification stored as JSON into a shown system notification and
 * records it as triggered. handleScheduledNotification takes the JSON string under
 * engagementNotificationDataKey and decodes it into an EngagementNotificationSettingsWrapper. It
 * then builds a notification whose pending intent carries a NotificationPayload JSON, and building
 * also emits the same payload as an in-app notification into DataFlowManager. After the
 * notification is handed to EvrovioNotificationsManager, the stored settings entry is replaced by
 * a copy in TRIGGERED state.
 */
package com.lantavia.evrovio.framework

import android.app.Notification
import android.content.Context
import android.os.Bundle

import androidx.core.app.NotificationCompat

import com.squareup.moshi.Moshi

import com.lantavia.evrovio.model.notifications.NotificationPayload
import com.lantavia.evrovio.model.settings.common.notification.EngagementNotificationSettingsWrapper
import com.lantavia.evrovio.model.settings.common.notification.EngagementNotificationState
import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.createNotification
import com.lantavia.evrovio.util.createNotificationPendingIntent

import app.settings.SettingsStore

import notifications3.InAppNotificationEmitter

import app.dataflow.foreground.DataFlowManager

import app.notification.ScheduledNotificationHandler

internal class EvrovioScheduledNotificationsManager(
    private val context: Context,
    private val moshi: Moshi,
    private val evrovioNotificationsManager: EvrovioNotificationsManager,
    private val inAppNotificationsManager: InAppNotificationEmitter,
    private val dataFlowManager: DataFlowManager,
    private val offlineServiceSettingsStoreManager: SettingsStore
) : ScheduledNotificationHandler {

    /**
     * Emits the in-app notification before the system notification is built. The in-app event is
     * therefore sent even when createNotification returns null and this method returns null. The
     * settings id serves both as the pending intent request code and as the id returned in the
     * pair for showing.
     */
    private fun createOrUpdatePendingNotification(
        context: Context,
        notificationSettings: NotificationSettings,
        moshi: Moshi
    ): Pair<Notification, Int>? {
        // The creation timestamp is the current epoch millis as a string. It is taken once, so the
        // in-app payload and the intent JSON carry the same value.
        val notificationPayload = NotificationPayload(
            notificationId = notificationSettings.id,
            creationTimestamp = System.currentTimeMillis().toString()
        )

        inAppNotificationsManager.emitNotification(notificationPayload, dataFlowManager::onEventReceived)

        val notificationJson = moshi.adapter(NotificationPayload::class.java).toJson(notificationPayload)

        val pendingIntent = createNotificationPendingIntent(
            context = context,
            requestCode = notificationSettings.id,
            notificationPayloadJson = notificationJson
        )

        val notification = createNotification(
            context = context,
            notificationTitle = notificationSettings.title,
            notificationMessage = notificationSettings.message,
            notificationIconResName = notificationSettings.iconResName,
            notificationIconResDefType = notificationSettings.iconResDefType,
            channelSettings = notificationSettings.channelSettings,
            pendingIntent = pendingIntent,
            notificationPriority = NotificationCompat.PRIORITY_MAX
        )?.also { it.visibility = NotificationCompat.VISIBILITY_PUBLIC }

        return if (notification != null) {
            Pair(notification, notificationSettings.id)
        } else {
            null
        }
    }

    /**
     * Removes the entry matching the incoming JSON string, then adds a re-serialized copy whose
     * schedulingState is TRIGGERED. The stored entry changes state rather than disappearing.
     */
    private fun markNotificationAsTriggered(
        notificationExtras: String,
        engagementNotificationSettingsWrapper: EngagementNotificationSettingsWrapper
    ) {
        offlineServiceSettingsStoreManager.removeScheduledNotification(notificationExtras)

        val triggeredNotificationSettings = engagementNotificationSettingsWrapper.copy(
            schedulingState = EngagementNotificationState.TRIGGERED
        )

        moshi.adapter(EngagementNotificationSettingsWrapper::class.java)?.toJson(
            triggeredNotificationSettings
        )?.let { triggeredNotificationWrapperJson ->
            offlineServiceSettingsStoreManager.addScheduledNotification(
                triggeredNotificationWrapperJson
            )
        }
    }

    /**
     * Nothing happens when the wrapper does not decode. The entry is marked triggered only after a
     * notification was built and passed to attemptShowNotification.
     */
    private fun parseScheduledNotificationPayload(notificationExtras: String) {
        val engagementNotificationSettingsWrapper =
            EngagementNotificationSettingsWrapper.fromJson(notificationExtras, moshi)

        engagementNotificationSettingsWrapper?.let { wrapper ->
            DebugLogger.i(
                PLUGIN_TAG,
                "EvrovioScheduledNotificationsManager handleScheduledNotification: received scheduled notification with id: ${wrapper.notificationSettings.id}"
            )

            createOrUpdatePendingNotification(
                context,
                wrapper.notificationSettings,
                moshi
            )?.let {
                evrovioNotificationsManager.attemptShowNotification(
                    context,
                    it.first,
                    it.second
                )

                markNotificationAsTriggered(notificationExtras, wrapper)
            }
        }
    }

    /**
     * A null Bundle or a missing engagementNotificationDataKey string is ignored without logging.
     */
    override fun handleScheduledNotification(scheduledNotificationPayload: Bundle?) {
        scheduledNotificationPayload?.getString("engagementNotificationDataKey")
            ?.let { notificationExtras ->
                parseScheduledNotificationPayload(notificationExtras)
            }
    }

}
