/*
 * Lazily builds a single Room database named connection_database from the provider context and
 * hands out its DAO. The first dao read also builds the database. Without a matching migration,
 * tables are dropped and recreated.
 */
package app.firewall

import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.webprotectiondns.sdk.internal.db.connection.ConnectionDatabase
import connection.ConnectionDao
import androidx.room.Room

object DatabaseHolder {

    private val databaseLazy = lazy { createDatabase() }
    private val daoLazy = lazy { createDao() }

    private fun createDatabase(): ConnectionDatabase =
        Room.databaseBuilder(
            EvroVioProvider.context, ConnectionDatabase::class.java, "connection_database"
        ).fallbackToDestructiveMigration().build()

    private fun createDao(): ConnectionDao = database.getConnectionDao()

    val database: ConnectionDatabase
        get() = databaseLazy.value

    val dao: ConnectionDao
        get() = daoLazy.value

}
