/*
 * Holds one process-wide Room database named "Whitelist.db" for whitelist entries. `initialize`
 * must run before `requireInstance`. `clearInstance` closes the database and forgets it, so a
 * later `requireInstance` throws until `initialize` runs again.
 */
package com.lantavia.webprotectiondns.sdk.internal.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import whitelist.WhitelistDao
import whitelist.WhitelistEntry

@Database(entities = [WhitelistEntry::class], exportSchema = false, version = 1)
internal abstract class WhitelistDb : RoomDatabase() {
    abstract fun getDao(): WhitelistDao

    companion object {
        /**
         * Marked volatile so that the unlocked null check in `initialize` sees a value another
         * thread has published.
         */
        @Volatile private var INSTANCE: WhitelistDb? = null

        fun clearInstance() {
            INSTANCE?.close()

            INSTANCE = null
        }

        /**
         * Throws a NullPointerException if called before `initialize` or after `clearInstance`.
         */
        fun requireInstance(): WhitelistDb = INSTANCE!!

        fun initialize(context: Context) {
            // Double-checked locking: the outer check skips the lock once the database exists, and
            // the inner check stops two racing threads from both building one.
            if (INSTANCE == null) {
                synchronized(WhitelistDb::class) {
                    if (INSTANCE == null) {
                        INSTANCE = Room.databaseBuilder(
                                context.applicationContext,
                                WhitelistDb::class.java,
                                "Whitelist.db"
                            ).build()
                    }
                }
            }
        }
    }
}
