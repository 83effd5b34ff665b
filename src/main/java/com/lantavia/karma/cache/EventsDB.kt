/*
 * Declares the Room database that holds the Events table and keeps one instance of it per process.
 * init must run before getInstance, which throws on the null instance otherwise. The first init
 * builds the database from the application context, and later calls do nothing.
 */
package com.lantavia.karma.cache

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
        entities = [Event::class],
        version = 1
)
internal abstract class EventsDB : RoomDatabase() {

    abstract fun eventsDao(): EventsDao

    companion object {
        @Volatile
        private var INSTANCE: EventsDB? = null

        @JvmStatic
        fun getInstance(): EventsDB = INSTANCE!!

        @JvmStatic
        fun init(context: Context) {
            if (INSTANCE == null) {
                synchronized(EventsDB::class) {
                    // Checking again inside the lock stops two threads that both saw null from
                    // building two databases.
                    if (INSTANCE == null) {
                        // Karma.dispose drops the events on the caller's thread, the main thread
                        // when Dart calls disposeKarma.
                        INSTANCE = Room.databaseBuilder(context.applicationContext, EventsDB::class.java, "KarmaEvents.db")
                                .allowMainThreadQueries()
                                .build()
                    }
                }
            }
        }
    }

}
