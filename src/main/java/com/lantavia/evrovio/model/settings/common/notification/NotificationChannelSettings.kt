/*
 * Holds the ID, name, description and badge flag for a notification channel.
 */
package com.lantavia.evrovio.model.settings.common.notification

data class NotificationChannelSettings(
    val id: String,
    val name: String,
    val description: String,
    val shouldShowBadge: Boolean
)
