package com.lantavia.evrovio.framework

import android.content.Context
import com.lantavia.evrovio.bridge.sdkmodules.notifications.CommonNotificationManager
import com.lantavia.evrovio.datasource.services.commands.CommonSettingsService
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.notifications.CommonNewDevicePayload
import com.lantavia.evrovio.model.notifications.NotificationPayload
import com.lantavia.evrovio.model.push.EvrovioPushNotification
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.lantavia.evrovio.util.createNotification
import com.lantavia.evrovio.util.createNotificationPendingIntent
import com.squareup.moshi.Moshi
import notifications3.InAppNotificationEmitter

/**
 * The new-device push: an in-app notification event and a system notification, both built from
 * the new-device settings that setupAndroidCommonFeatureNotificationsSettings stored. Without
 * those settings the push is only logged.
 */
class CommonNotificationManagerImpl(
    private val context: Context,
    private val moshi: Moshi,
    private val commonSettingsService: CommonSettingsService,
    private val evrovioNotificationsManager: EvrovioNotificationsManager,
    private val inAppNotificationEmitter: InAppNotificationEmitter,
) : CommonNotificationManager {

    override fun handleCommonPushNotifications(
        pushNotification: EvrovioPushNotification,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ) {
        val notificationSettings = commonSettingsService.settings.newDeviceNotificationSettings
        if (notificationSettings == null) {
            DebugLogger.w(PLUGIN_TAG, "handleCommonPushNotifications - no new device notification settings")
            return
        }

        val deviceId = pushNotification.appFields.eventParams?.deviceId
            ?: pushNotification.appFields.connectSource.deviceId
        val notificationPayload = NotificationPayload(
            notificationId = notificationSettings.id,
            creationTimestamp = System.currentTimeMillis().toString(),
            jsonData = moshi.adapter(CommonNewDevicePayload::class.java)
                .toJson(CommonNewDevicePayload(deviceId.orEmpty())),
        )
        inAppNotificationEmitter.emitNotification(notificationPayload, eventEmitter)

        val notification = createNotification(
            context,
            notificationSettings.title,
            notificationSettings.message,
            notificationSettings.iconResName,
            notificationSettings.iconResDefType,
            notificationSettings.channelSettings,
            pendingIntent = createNotificationPendingIntent(
                context,
                notificationSettings.id,
                moshi.adapter(NotificationPayload::class.java).toJson(notificationPayload)
            ),
            notificationAutoCancel = true,
        ) ?: return
        evrovioNotificationsManager.attemptShowNotification(context, notification, notificationSettings.id)
    }
}
