/*
 * Groups an optional icon resource ID, a title and a PendingIntent for one notification action.
 */
package com.lantavia.evrovio.model.settings.common.notification

import android.app.PendingIntent

data class NotificationActionSettings(
    val iconRes: Int? = null,
    val title: String?,
    val pendingIntent: PendingIntent?,
)
