/*
 * Declares the database type whose only DAO is ConnectionDao.
 */
package com.lantavia.webprotectiondns.sdk.internal.db.connection

import connection.ConnectionDao
import androidx.room.RoomDatabase

abstract class ConnectionDatabase : RoomDatabase() {
    abstract fun getConnectionDao(): ConnectionDao
}
