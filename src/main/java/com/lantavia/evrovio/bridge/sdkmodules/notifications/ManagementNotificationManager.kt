package com.lantavia.evrovio.bridge.sdkmodules.notifications

import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.push.EvrovioPushNotification

/**
 * Handles the management (NCC) pushes; only when the management module is in the build.
 */
interface ManagementNotificationManager {
    fun isSupportedNotificationManager(): Boolean

    fun handleManagementPushNotifications(
        pushNotification: EvrovioPushNotification,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    )
}
