package com.lantavia.evrovio.model.push

/**
 * User fields of a push notification.
 *
 * @param text The notification text message.
 * @param icon An optional parameter that holds the
 *             icon of the notification.
 * @param sound Whether to play sound when the notification is received.
 */
data class UserFields(
    val text: String?,
    val icon: String?,
    val sound: Boolean?,
)
