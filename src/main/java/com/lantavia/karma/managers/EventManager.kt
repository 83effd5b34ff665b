/*
 * Builds a "settings changed" event for one feature setting, or returns null when there is nothing
 * new to report. It first compares the new value with the last value kept by EventsCachingManager
 * and records the new one. It then reads stored events of the same name from the DAO under
 * EventsDao.dbLock. If one of them is for the same feature and setting but holds a different new
 * value, the returned event takes its id. The event's extra payload is a JSON object of the
 * setting fields.
 */
package com.lantavia.karma.managers

import android.database.sqlite.SQLiteDatabaseLockedException
import com.lantavia.karma.EventsRepo
import com.lantavia.karma.cache.Event
import com.lantavia.karma.cache.EventsDao
import com.google.gson.GsonBuilder

internal class EventManager(private val dao: EventsDao) {

    companion object {
        private const val EVENT_SETTINGS_CHANGED = "m_setting_changed"
        private const val FIELD_FEATURE = "feature"
        private const val FIELD_SETTING_NAME = "setting_name"
        private const val FIELD_SETTING_NEW_VALUE = "setting_new_value"
        private const val FIELD_SOURCE = "source"
        private const val FIELD_SETTING_OLD_VALUE = "setting_old_value"
        private const val FIELD_REASON = "reason"
    }

    fun createSettingsChangedEvent(
        feature: String,
        settingName: String,
        settingNewValue: String,
        reason: String? = null,
        settingOldValue: String? = null,
        source: String? = null,
    ): Event? {
        val settingStateFromCache =
            EventsCachingManager.getSettingState(feature, settingName)

        // An empty cached value means no earlier state is known, so the event goes ahead. For
        // example, cached "on" with new "on" returns null, while cached "off" with new "on" stores
        // "on" and continues. The cache is written before the database read, so if that read then
        // fails, a repeat call with the same value returns null.
        if (settingStateFromCache.isNotEmpty() && settingStateFromCache == settingNewValue) {
            return null
        } else {
            EventsCachingManager.saveSettingState(
                feature = feature,
                settingName = settingName,
                value = settingNewValue,
            )
        }

        val eventsList = try {
            // Every DAO read here holds EventsDao.dbLock. If the database is locked, the problem
            // is logged and reported through EventsRepo, and the method returns null instead of
            // throwing.
            synchronized(EventsDao.dbLock) {
                dao.getEventsByName(EVENT_SETTINGS_CHANGED)
            }
        } catch (e: SQLiteDatabaseLockedException) {
            EventsRepo.logAndReport("createSettingsChangedEvent() - Caught SQLiteDatabaseLockedException when trying to perform dao.getEventsByName(event) -> process name = ${EventsDao.processName}")
            return null
        }

        var wantedEvent: Event? = null

        // Look for a cached event on the same setting whose stored new value differs
        for (event in eventsList) {
            // If Gson yields null, for example for empty JSON, the safe calls make every
            // comparison false, and that event is skipped.
            val jsonParserEvent =
                GsonBuilder().serializeNulls().create().fromJson(event.extra, MutableMap::class.java)

            if (jsonParserEvent?.get(FIELD_FEATURE) == feature && jsonParserEvent?.get(
                    FIELD_SETTING_NAME
                ) == settingName
            ) {
                // Only an event with a different stored new value is picked, and the first one
                // found ends the scan. For example, a stored {"setting_new_value":"on"} is picked
                // for a new value of "off", but not for "on".
                if (jsonParserEvent?.get(FIELD_SETTING_NEW_VALUE) != settingNewValue) {
                    wantedEvent = event
                    break
                }
            }
        }

        // The feature, setting name and new value are always written. Source, old value and reason
        // are added only when they are non-null and non-empty. serializeNulls therefore has
        // nothing to act on here.
        val extraValues: MutableMap<String, String> = HashMap()
        extraValues[FIELD_FEATURE] = feature
        extraValues[FIELD_SETTING_NAME] = settingName
        extraValues[FIELD_SETTING_NEW_VALUE] = settingNewValue
        if (!source.isNullOrEmpty()) {
            extraValues[FIELD_SOURCE] = source
        }
        if (!settingOldValue.isNullOrEmpty()) {
            extraValues[FIELD_SETTING_OLD_VALUE] = settingOldValue
        }
        if (!reason.isNullOrEmpty()) {
            extraValues[FIELD_REASON] = reason
        }
        val jsonStr: String = GsonBuilder().serializeNulls().create().toJson(extraValues)
        val returnedEvent = Event(
            EVENT_SETTINGS_CHANGED,
            extra = jsonStr,
        )
        wantedEvent?.let {
            returnedEvent.id = it.id
        }
        return returnedEvent
    }

}
