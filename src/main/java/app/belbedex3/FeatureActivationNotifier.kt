package app.belbedex3

import android.content.Context
import android.icu.util.Calendar
import app.belbedex.BelbeDexSettingsSource
import app.engagement.schedule.EngagementAlarmScheduler
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.BelbeDexSettingsService
import com.lantavia.evrovio.model.settings.common.notification.EngagementNotificationSettingsWrapper
import com.lantavia.evrovio.model.settings.common.notification.EngagementNotificationState
import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import java.util.concurrent.TimeUnit

/**
 * Schedules and cancels the chat protection feature-activation reminder. The notification's id,
 * title and message come from the settings Dart stored through
 * setupAndroidBelbeDexNotificationsSettings.
 */
class FeatureActivationNotifier(
    val context: Context,
    val engagementNotificationsScheduler: EngagementAlarmScheduler,
    val belbeDexSettingsService: BelbeDexSettingsService?
) {

    /**
     * Schedules the reminder daysUntilTrigger days from now. Without stored settings nothing is
     * scheduled. forceRescheduling replaces an alarm that is already scheduled.
     */
    fun rescheduleFeatureActivationNotification(daysUntilTrigger: Int, forceRescheduling: Boolean) {
        val settingsSource = belbeDexSettingsService as? BelbeDexSettingsSource
        settingsSource?.getSettings()?.featureActivationNotificationSettings?.let { notification ->
            engagementNotificationsScheduler.scheduleAlarm(
                createWrapper(notification, TimeUnit.DAYS.toMillis(daysUntilTrigger.toLong())),
                forceRescheduling = forceRescheduling
            )
        }
    }

    /**
     * Cancelling relies on the same settings id used when scheduling, so it needs the settings to
     * be available.
     */
    fun clearFeatureActivationNotification() {
        val settingsSource = belbeDexSettingsService as? BelbeDexSettingsSource
        settingsSource?.getSettings()?.featureActivationNotificationSettings?.let { notification ->
            engagementNotificationsScheduler.cancelNotification(notification.id)
        }
    }

    // Wraps the settings as a scheduled notification due the given number of milliseconds from now.
    private fun createWrapper(
        notificationSettings: NotificationSettings,
        triggerInMillis: Long
    ): EngagementNotificationSettingsWrapper {
        val cal = Calendar.getInstance()
        cal.timeInMillis = cal.timeInMillis + triggerInMillis
        return EngagementNotificationSettingsWrapper(
            nextTriggerTimestamp = cal.timeInMillis,
            schedulingState = EngagementNotificationState.SCHEDULED,
            notificationSettings = notificationSettings,
        )
    }
}
