/*
 * Schedules and cancels one engagement notification that fires two days from now, based on
 * notification settings read from the optional settings service. Both paths read the same settings
 * entry, so cancelling only works while those settings can still be read. When scheduling, the
 * stored title and message are replaced with localized strings, and createWrapper turns the
 * settings into a scheduled wrapper with an absolute trigger time.
 */
package zenlavex.notification

import android.content.Context
import android.icu.util.Calendar
import app.engagement.schedule.EngagementAlarmScheduler
import resources.R
import app.fenbelor.FeatureSettingsProvider
import com.lantavia.evrovio.bridge.sdkmodules.datasource.services.feature_settings.ZenlaVexSettingsService
import com.lantavia.evrovio.model.settings.common.notification.EngagementNotificationSettingsWrapper
import com.lantavia.evrovio.model.settings.common.notification.EngagementNotificationState
import com.lantavia.evrovio.model.settings.common.notification.NotificationSettings
import java.util.concurrent.TimeUnit

class FeatureActivationNotifier(
    val context: Context,
    val engagementNotificationsScheduler: EngagementAlarmScheduler,
    val zenlaVexSettingsService: ZenlaVexSettingsService?
) {

    fun scheduleNotifications() {
        scheduleActivation2DaysNotification()
    }

    fun cancelNotifications() {
        cancelActivation2DaysNotification()
    }

    fun scheduleActivation2DaysNotification() {
        // If the service is null or isn't a FeatureSettingsProvider, the safe cast yields null,
        // and the settings chain then skips scheduling without any error.
        val safeToKService = zenlaVexSettingsService as? FeatureSettingsProvider
        safeToKService?.getSettings()?.featureActivation2DaysNotificationSettings?.let { notification ->
            val days2 = TimeUnit.DAYS.toMillis(2)

            // copy replaces only the title and message, so the id stays the same as the one
            // cancelActivation2DaysNotification later passes to cancelNotification.
            val safeNotificationSettings =
                notification.copy(
                    title = context.getString(R.string.zenlavex_feature_activation_title),
                    message = context.getString(R.string.zenlavex_feature_activation_message),
                )

            engagementNotificationsScheduler.scheduleAlarm(
                createWrapper(
                    safeNotificationSettings,
                    days2
                )
            )
        }
    }

    fun cancelActivation2DaysNotification() {
        val safeToKService = zenlaVexSettingsService as? FeatureSettingsProvider
        // Cancelling looks up the same settings entry only to get its id, so nothing is cancelled
        // when the settings are unavailable.
        safeToKService?.getSettings()?.featureActivation2DaysNotificationSettings?.let { notification ->
            engagementNotificationsScheduler.cancelNotification(notification.id)
        }
    }

    // Wraps the settings as a scheduled notification due the given number of milliseconds from now.
    fun createWrapper(
        notificationSettings: NotificationSettings,
        triggerInDays: Long
    ): EngagementNotificationSettingsWrapper {
        val cal = Calendar.getInstance()
        // The offset is added as raw milliseconds, so a call made at time T with 172,800,000 gives
        // nextTriggerTimestamp T + 172,800,000.
        cal.timeInMillis = cal.timeInMillis + triggerInDays
        return EngagementNotificationSettingsWrapper(
            nextTriggerTimestamp = cal.timeInMillis,
            schedulingState = EngagementNotificationState.SCHEDULED,
            notificationSettings = notificationSettings,
        )
    }
}
