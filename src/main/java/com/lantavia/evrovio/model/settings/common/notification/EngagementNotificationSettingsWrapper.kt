/*
 * Pairs an engagement notification with its trigger time and scheduling state. Both directions use
 * one Moshi adapter, so a stored string round-trips.
 */
package com.lantavia.evrovio.model.settings.common.notification

import com.squareup.moshi.Moshi

data class EngagementNotificationSettingsWrapper(
    val nextTriggerTimestamp: Long,
    val hasAlreadyBeenTriggered: Boolean? = null,
    val schedulingState: EngagementNotificationState? = null,
    val notificationSettings: NotificationSettings
) {
    companion object {
        /**
         * Unlike the createSettings parsers, this lets exceptions from malformed JSON reach the
         * caller.
         */
        fun fromJson(json: String, moshi: Moshi): EngagementNotificationSettingsWrapper? {
            return moshi.adapter(EngagementNotificationSettingsWrapper::class.java).fromJson(json)
        }
    }

    fun toJson(moshi: Moshi): String {
        return moshi.adapter(EngagementNotificationSettingsWrapper::class.java).toJson(this)
    }
}
