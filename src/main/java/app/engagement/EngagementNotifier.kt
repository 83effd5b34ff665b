/*
 * Schedules and cancels one engagement alarm that fires five days after scheduling. The alarm is
 * built from the anti-theft settings' five-day notification entry, with its title and message
 * replaced by localized strings. Both scheduling and cancelling read settings only when the
 * service is an AntiTheftSettingsProvider. Each does nothing if the service is not one, if the
 * settings are null or if the five-day entry is missing. Cancelling is keyed by the entry's id.
 */
package app.engagement

import android.content.Context
import android.icu.util.Calendar
import antitheft.AntiTheftSettingsProvider
import app.engagement.schedule.EngagementAlarmScheduler
import resources.R
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.AntiTheftSettingsService
import com.lantavia.evrovio.model.settings.common.notification.EngagementNotificationSettingsWrapper
import com.lantavia.evrovio.model.settings.common.notification.EngagementNotificationState
import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import java.util.concurrent.TimeUnit

class EngagementNotifier(
    private val context: Context,
    private val engagementNotificationsScheduler: EngagementAlarmScheduler,
    private val antiTheftSettingsService: AntiTheftSettingsService?
) {

    fun scheduleFiveDayNotification() {
        val provider = antiTheftSettingsService as? AntiTheftSettingsProvider ?: return
        val settings = provider.getSettings()
        val fiveDay =
            settings?.featureActivation5DaysNotificationSettings ?: return
        // Five days in milliseconds: 5 × 86,400,000 = 432,000,000.
        val delay = 5 * TimeUnit.DAYS.toMillis(1)
        // copy keeps every other field of the entry, including the id that cancelling uses, and
        // replaces only the title and message.
        val updatedSettings = fiveDay.copy(
            title = context.getString(R.string.antitheft_five_day_notification_title),
            message = context.getString(R.string.antitheft_five_day_notification_message)
        )
        engagementNotificationsScheduler.scheduleAlarm(
            buildScheduledNotification(updatedSettings, delay)
        )
    }

    fun cancelFiveDayNotification() {
        cancelScheduledFiveDayNotification()
    }

    /**
     * Does not cancel first. It only schedules again with a fresh five-day delay counted from now.
     */
    fun rescheduleFiveDayNotification() {
        scheduleFiveDayNotification()
    }

    private fun cancelScheduledFiveDayNotification() {
        val provider = antiTheftSettingsService as? AntiTheftSettingsProvider ?: return
        val settings = provider.getSettings()
        val fiveDay =
            settings?.featureActivation5DaysNotificationSettings ?: return
        engagementNotificationsScheduler.cancelNotification(fiveDay.id)
    }

    private fun buildScheduledNotification(
        notificationSettings: NotificationSettings,
        delay: Long
    ): EngagementNotificationSettingsWrapper {
        val calendar = Calendar.getInstance()
        // The trigger time is the current wall-clock time plus the delay, for example now +
        // 432,000,000 ms for the five-day alarm.
        calendar.timeInMillis = calendar.timeInMillis + delay
        return EngagementNotificationSettingsWrapper(
            nextTriggerTimestamp = calendar.timeInMillis,
            schedulingState = EngagementNotificationState.SCHEDULED,
            notificationSettings = notificationSettings
        )
    }
}
