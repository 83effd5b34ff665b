/*
 * Scheduling states that an engagement notification wrapper can record.
 */
package com.lantavia.evrovio.model.settings.common.notification

enum class EngagementNotificationState {
    SCHEDULED,
    PAUSED,
    CANCELED,
    TRIGGERED
}
