package com.lantavia.evrovio.bridge.sdkmodules.notifications

import com.lantavia.evrovio.model.events.EventContainerModel
import com.lantavia.evrovio.model.push.EvrovioPushNotification

/**
 * Handles the pushes common to every product (e.g. a new device added to the account).
 */
interface CommonNotificationManager {
    fun handleCommonPushNotifications(
        pushNotification: EvrovioPushNotification,
        eventEmitter: (EventContainerModel, Boolean) -> Unit
    )
}
