/*
 * Schedules engagement notifications as AlarmManager broadcasts to AlarmManagerGlobalReceiver at
 * one of two fixed local times each day, and keeps a JSON copy of each one in SettingsStore.
 * scheduleAlarm first reconciles the request with the stored entry of the same id, which decides
 * whether an alarm is armed and which data it carries. cancelNotification and
 * updateSchedulingState move a SCHEDULED entry to another state and cancel its alarm. Stored
 * entries are looked up by id, legacy entries are migrated to an explicit state on read, and each
 * state change is written back by removing the old JSON and adding the new one.
 */
package app.engagement.schedule

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.lantavia.evrovio.datasource.services.receivers.AlarmManagerGlobalReceiver
import com.lantavia.evrovio.model.settings.common.notification.EngagementNotificationSettingsWrapper
import com.lantavia.evrovio.model.settings.common.notification.EngagementNotificationState
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import com.squareup.moshi.Moshi
import app.settings.SettingsStore
import java.util.Calendar

/**
 * This class helps with the scheduling and managing of the engagement notifications.
 *
 * @property context The application context. Required to access alarm service
 * @property moshi Reference to moshi in order to marshall the information of the notification that we are scheduling
 */
class EngagementAlarmScheduler(
    private val context: Context,
    private val moshi: Moshi,
    private val offlineServiceSettingsStoreManager: SettingsStore,
) {

    companion object {
        /**
         * Both scheduleAlarm and cancelAlarm set this action on their intents; PendingIntent
         * matching compares the action but not the extras, so both must use it for a cancel to
         * find the armed alarm.
         */
        const val ENGAGEMENT_SCHEDULED_NOTIFICATIONS_INTENT_ACTION =
            "ENGAGEMENT_SCHEDULED_NOTIFICATIONS_INTENT_ACTION"
        /**
         * The extra under which the wrapper's JSON travels to the receiver.
         */
        const val ENGAGEMENT_NOTIFICATION_DATA_KEY = "engagementNotificationDataKey"

        // Daily time slots at which engagement notifications are delivered.
        private const val FIRST_NOTIFICATION_HOUR = 8
        private const val FIRST_NOTIFICATION_MINUTE = 50
        private const val SECOND_NOTIFICATION_HOUR = 18
        private const val SECOND_NOTIFICATION_MINUTE = 50
        /**
         * FLAG_UPDATE_CURRENT reuses a matching PendingIntent but swaps in the new extras;
         * FLAG_IMMUTABLE is the mutability flag that Android 12 and later require.
         */
        private const val FLAG_DEFAULT_PENDING_INTENT =
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    }

    /**
     * Computes the system-local trigger time for an engagement notification.
     *
     * Local scheduling rules:
     * - Before 08:50 -> send at 08:50
     * - Between 08:50 and 18:50 -> send at 18:50
     * - After 18:50 -> send next day at 08:50
     */
    private fun computeNextTriggerTime(triggerInMillis: Long): Long {
        // The time is read in the device's default time zone, so the slots are local wall-clock
        // times.
        val base = Calendar.getInstance().apply { timeInMillis = triggerInMillis }

        // The clone keeps base's date, second and millisecond and changes only hour and minute, so
        // 07:15:20 gives a first slot of 08:50:20.
        val firstSlot = (base.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, FIRST_NOTIFICATION_HOUR)
            set(Calendar.MINUTE, FIRST_NOTIFICATION_MINUTE)
        }
        val secondSlot = (base.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, SECOND_NOTIFICATION_HOUR)
            set(Calendar.MINUTE, SECOND_NOTIFICATION_MINUTE)
        }

        // The comparisons use <=, so a time exactly on a slot keeps that slot; 12:00 gives 18:50
        // the same day, and 19:00 gives 08:50 the next day.
        return when {
            triggerInMillis <= firstSlot.timeInMillis -> firstSlot.timeInMillis
            triggerInMillis <= secondSlot.timeInMillis -> secondSlot.timeInMillis
            else -> (base.clone() as Calendar).apply {
                // Calendar.add rolls over month and year, so 31 December at 19:00 becomes 1
                // January at 08:50.
                add(Calendar.DAY_OF_YEAR, 1)
                set(Calendar.HOUR_OF_DAY, FIRST_NOTIFICATION_HOUR)
                set(Calendar.MINUTE, FIRST_NOTIFICATION_MINUTE)
            }.timeInMillis
        }
    }

    /**
     * Provides the scheduling reconciliation logic for engagement scheduled notifications
     */
    private fun reconcileNotification(
        newScheduledNotification: EngagementNotificationSettingsWrapper,
        fromSystemReboot: Boolean,
        forceRescheduling: Boolean
    ): EngagementNotificationSettingsWrapper? {
        // Returns null to skip arming an alarm, otherwise the wrapper the alarm should carry; the
        // lookup itself may rewrite a legacy entry through resolveSchedulingState.
        val existingNotification =
            findNotificationById(newScheduledNotification.notificationSettings.id)

        // An unknown id is stored with whatever schedulingState the caller set, and it is always
        // armed.
        if (existingNotification == null) {
            val payload = newScheduledNotification.toJson(moshi)
            offlineServiceSettingsStoreManager.addScheduledNotification(payload)

            return newScheduledNotification
        }

        // TRIGGERED, or a state still null after migration, falls into else and gets no alarm.
        return when (existingNotification.schedulingState) {
            EngagementNotificationState.PAUSED -> {
                // A reboot keeps a paused notification paused; any other call resumes it as
                // SCHEDULED.
                if (!fromSystemReboot) {
                    val rescheduledNotification = existingNotification.copy(
                        schedulingState = EngagementNotificationState.SCHEDULED
                    )
                    replaceStoredNotification(existingNotification, rescheduledNotification)

                    return rescheduledNotification
                }

                return null
            }

            // The stored copy wins here: new data from the caller, such as a different
            // nextTriggerTimestamp, is ignored and the alarm is re-armed from storage.
            EngagementNotificationState.SCHEDULED -> existingNotification

            EngagementNotificationState.CANCELED -> {
                // A canceled entry comes back only when rescheduling is forced, and it is replaced
                // by the caller's wrapper as given.
                if (forceRescheduling) {
                    replaceStoredNotification(existingNotification, newScheduledNotification)

                    return newScheduledNotification
                }

                return null
            }

            else -> null
        }
    }

    /**
     * Cancels a notification.
     * This is the main mechanism for stopping a notification from being repeatedly scheduled.
     *
     * @param notificationId The notification id
     */
    fun cancelNotification(notificationId: Int) {
        DebugLogger.i(PLUGIN_TAG, "Cancelling notification with id: $notificationId")

        // This has an effect only when the entry is SCHEDULED, so a paused notification stays
        // paused.
        updateSchedulingState(notificationId, EngagementNotificationState.CANCELED)
    }

    /**
     * Only a SCHEDULED entry changes; other states and unknown ids are left alone, so this cannot,
     * for example, turn PAUSED into CANCELED.
     */
    fun updateSchedulingState(notificationId: Int, nextState: EngagementNotificationState) {
        findNotificationById(notificationId)?.let {
            if (it.schedulingState == EngagementNotificationState.SCHEDULED) {
                val payloadNotification = it.copy(schedulingState = nextState)

                // The alarm is canceled from the entry found in storage. The store then records
                // the new state, which decides whether later scheduleAlarm calls skip or resume
                // it.
                cancelAlarm(it)
                replaceStoredNotification(it, payloadNotification)
            }
        }
    }

    /**
     * Stops the alarm attached to the provided payload
     */
    private fun cancelAlarm(notificationSettingsWrapper: EngagementNotificationSettingsWrapper) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarmIntent = Intent(context, AlarmManagerGlobalReceiver::class.java).apply {
            action = ENGAGEMENT_SCHEDULED_NOTIFICATIONS_INTENT_ACTION

            // The extra plays no part in matching; the request code, the action and the target
            // receiver identify the PendingIntent that scheduleAlarm created.
            putExtra(ENGAGEMENT_NOTIFICATION_DATA_KEY, notificationSettingsWrapper.toJson(moshi))
        }

        val alarmPendingIntent = PendingIntent.getBroadcast(
            context,
            notificationSettingsWrapper.notificationSettings.id,
            alarmIntent,
            FLAG_DEFAULT_PENDING_INTENT
        )
        // Removing the alarm and then canceling the PendingIntent itself keeps that PendingIntent
        // from being sent later.
        alarmManager.cancel(alarmPendingIntent)
        alarmPendingIntent.cancel()
    }

    /**
     * Removes the old payload and stores the new one.
     * This does nothing about the alarm
     */
    private fun replaceStoredNotification(
        scheduledNotification: EngagementNotificationSettingsWrapper,
        newScheduledNotification: EngagementNotificationSettingsWrapper
    ) {
        // The old entry is addressed by its re-serialized JSON, not by id, and it is removed
        // before the new one is added.
        offlineServiceSettingsStoreManager.removeScheduledNotification(scheduledNotification.toJson(moshi))
        offlineServiceSettingsStoreManager.addScheduledNotification(newScheduledNotification.toJson(moshi))
    }

    /**
     * Provides logic for rescheduling the pending notifications indicated by the parameter
     */
    fun rescheduleMissedNotifications(missedScheduledNotificationsPayload: Set<String>) {
        // A payload that fails to parse is skipped, and the payloads after it are still
        // rescheduled.
        missedScheduledNotificationsPayload.forEach { stringPayload ->
            val scheduledNotificationWrapper =
                EngagementNotificationSettingsWrapper.fromJson(stringPayload, moshi)
                    ?: return@forEach

            // Passing fromSystemReboot = true keeps PAUSED entries paused, while SCHEDULED entries
            // are re-armed from their stored data.
            scheduleAlarm(scheduledNotificationWrapper, fromSystemReboot = true)
        }
    }

    private fun findNotificationById(notificationId: Int): EngagementNotificationSettingsWrapper? {
        // Every stored payload is parsed; unparseable ones become null and never match, and with
        // duplicate ids the first one wins. A missing store or no match gives null.
        val notifications = offlineServiceSettingsStoreManager.getScheduledNotifications()
            ?.map { notificationStringPayload ->
                return@map EngagementNotificationSettingsWrapper.fromJson(
                    notificationStringPayload,
                    moshi
                )
            }
            ?.firstOrNull { it?.notificationSettings?.id == notificationId }
            ?: return null

        // The match may be migrated and written back before it is returned.
        return resolveSchedulingState(notifications)
    }

    /**
     * Migrates a persisted payload that only carries the legacy triggered flag
     * to an explicit scheduling state.
     */
    private fun resolveSchedulingState(
        scheduledNotification: EngagementNotificationSettingsWrapper
    ): EngagementNotificationSettingsWrapper {
        // Nothing changes when a state is already set or there is no legacy flag, so a wrapper
        // with neither keeps a null state.
        if (scheduledNotification.schedulingState != null ||
            scheduledNotification.hasAlreadyBeenTriggered == null
        ) {
            return scheduledNotification
        }

        // For example, hasAlreadyBeenTriggered = false with no state becomes SCHEDULED, and true
        // becomes TRIGGERED.
        val semanticallyEquivalentState = if (scheduledNotification.hasAlreadyBeenTriggered == true) {
            EngagementNotificationState.TRIGGERED
        } else {
            EngagementNotificationState.SCHEDULED
        }
        // The flag is cleared so that later reads of the migrated entry take the early return.
        return scheduledNotification
            .copy(
                hasAlreadyBeenTriggered = null,
                schedulingState = semanticallyEquivalentState
            )
            .also { rescheduledNotification ->
                replaceStoredNotification(scheduledNotification, rescheduledNotification)
            }
    }

    /**
     * Provides the scheduling logic for engagement notifications
     */
    fun scheduleAlarm(
        newScheduledAlarm: EngagementNotificationSettingsWrapper,
        fromSystemReboot: Boolean = false,
        forceRescheduling: Boolean = false
    ) {
        DebugLogger.i(
            PLUGIN_TAG,
            "Scheduling engagement notification with id: ${newScheduledAlarm.notificationSettings.id}"
        )

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The intent is built before reconciliation; the payload is added only once the reconciled
        // wrapper is known.
        val alarmIntent = Intent(context, AlarmManagerGlobalReceiver::class.java).apply {
            action = ENGAGEMENT_SCHEDULED_NOTIFICATIONS_INTENT_ACTION
        }

        // On null nothing is armed, and no reconcile branch that returns null writes to the store.
        val scheduledNotification = reconcileNotification(
            newScheduledAlarm,
            fromSystemReboot,
            forceRescheduling
        ) ?: return

        // The receiver gets the reconciled wrapper, so a resumed entry carries SCHEDULED and an
        // already SCHEDULED one carries its stored data.
        alarmIntent.putExtra(
            ENGAGEMENT_NOTIFICATION_DATA_KEY,
            scheduledNotification.toJson(moshi)
        )

        // With the id as request code and FLAG_UPDATE_CURRENT, each id maps to one PendingIntent,
        // and this call replaces its extras.
        val alarmPendingIntent = PendingIntent.getBroadcast(
            context,
            scheduledNotification.notificationSettings.id,
            alarmIntent,
            FLAG_DEFAULT_PENDING_INTENT
        )

        // A stored timestamp after 18:50 on its day moves to 08:50 on the next day.
        val triggerTime = computeNextTriggerTime(scheduledNotification.nextTriggerTimestamp)

        // Type 0 is AlarmManager.RTC_WAKEUP, a wall-clock time that wakes the device. set replaces
        // any alarm for the same PendingIntent, and a time already past fires at once.
        alarmManager.set(0, triggerTime, alarmPendingIntent)
    }
}
