/*
 * Process-wide mutable values written by AntitheftModule.init. The first two have static accessors
 * for Java callers.
 */
package com.lantavia.antitheft.sdk.commands

import android.app.Notification

object AntitheftSettings {
    @JvmStatic
    var maxPhotos: Int = 3
    @JvmStatic
    var sound: String? = null
    var foregroundNotification: Notification? = null
    var notificationId: Int = 9999
}
