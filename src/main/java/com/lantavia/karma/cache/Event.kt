/*
 * Room entity for one stored event: a name, a time that defaults to Clock.now(), and optional
 * extra text.
 */
package com.lantavia.karma.cache

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import time.Clock

@Entity(tableName = "Events")
internal data class Event(
        @ColumnInfo(name = "event_name")
        val name: String,
        @ColumnInfo(name = "event_time")
        val time: Long = Clock.now(),
        @ColumnInfo(name = "extra_data")
        val extra: String? = null
) {
        /**
         * New events keep 0 here, so the insert lets SQLite assign the key.
         */
        @PrimaryKey(autoGenerate = true)
        var id: Int = 0
}
