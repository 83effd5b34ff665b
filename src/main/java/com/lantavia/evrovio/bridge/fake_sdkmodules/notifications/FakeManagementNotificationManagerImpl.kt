package com.lantavia.evrovio.bridge.fake_sdkmodules.notifications

import com.lantavia.evrovio.bridge.sdkmodules.notifications.ManagementNotificationManager
import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.push.EvrovioPushNotification
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG

/**
 * Used in place of ManagementNotificationManager when the management module is missing:
 * isSupportedNotificationManager is false, handling a push throws IllegalAccessException.
 */
internal class FakeManagementNotificationManagerImpl : ManagementNotificationManager {
    override fun isSupportedNotificationManager(): Boolean {
        DebugLogger.w(PLUGIN_TAG, "FakeManagementNotificationManagerImpl - isSupportedNotificationManager - trying to access missing module - silent")
        return false
    }

    override fun handleManagementPushNotifications(
        pushNotification: EvrovioPushNotification,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    ) {
        throw IllegalAccessException("FakeManagementNotificationManagerImpl - handleManagementPushNotifications - trying to access missing module")
    }
}
