/*
 * Room DAO for the Events table. It reads events up to a time or by name, inserts with replacement
 * when a key clashes, deletes by name and time, or deletes every row.
 */
package com.lantavia.karma.cache

import android.app.Application
import android.os.Build
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
internal interface EventsDao {
    @Query("Select * from Events where event_time <= :timestamp")
    fun getEventsList(timestamp: Long): List<Event>

    @Query("SELECT * FROM Events WHERE event_name = :eventName")
    fun getEventsByName(eventName: String): List<Event>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertEvent(event: Event)

    /**
     * Matches on name and time rather than id, so it removes every row that shares both values.
     */
    @Query("DELETE FROM Events WHERE event_name = :eventName and event_time = :eventTime")
    fun deleteEvent(eventName: String, eventTime: Long)

    @Query("DELETE FROM Events")
    fun dropEvents()

    companion object {
        val dbLock = Any()
        // Application.getProcessName exists only from API 28, so older devices get a fixed string.
        val processName = if (Build.VERSION.SDK_INT >= 28) Application.getProcessName() else "process.name"
    }
}
