/*
 * Wraps an optional SDK notification alert as an intent payload object.
 */
package com.lantavia.evrovio.zenlavex.internal.model.notifications

import com.lantavia.zenlavex.sdk.commands.NotificationAlert

data class ZenlaVexNotificationAlertIntentPayload(val notificationAlert: NotificationAlert?)
