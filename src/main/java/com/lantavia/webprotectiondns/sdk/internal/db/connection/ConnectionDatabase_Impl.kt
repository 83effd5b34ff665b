/*
 * Concrete ConnectionDatabase that tells Room how to create, check and open the single
 * connection_data table at schema version 1. Through the delegate from createOpenDelegate, a new
 * file gets createAllTables, an existing one is compared with the expected layout in
 * onValidateSchema, and onOpen starts change tracking. getConnectionDao builds one
 * ConnectionDaoImpl bound to this instance on first use and returns that same object afterwards.
 * No migrations, auto-migrations or type converters are declared.
 */
package com.lantavia.webprotectiondns.sdk.internal.db.connection

import androidx.room.InvalidationTracker
import connection.ConnectionDao
import kotlin.reflect.KClass
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.RoomOpenDelegate
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ConnectionDatabase_Impl : ConnectionDatabase() {
  /**
   * The default lazy is synchronized, so concurrent first calls still share one DAO instance.
   */
  private val connectionDao: Lazy<ConnectionDao> = lazy {
    createConnectionDao(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // 1 is the schema version; the first string is the identity hash that createAllTables also
    // writes into room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "65996cf67f7331a52e78ad19023de7ba", "afa9f08f8cc25e96a9e222073ecc0730") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The composite key (ip, packageName) is what lets the DAO's INSERT OR IGNORE drop a
        // second row for the same pair; domain is the only column that allows NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `connection_data` (`ip` TEXT NOT NULL, `packageName` TEXT NOT NULL, `appName` TEXT NOT NULL, `port` INTEGER NOT NULL, `protocol` INTEGER NOT NULL, `domain` TEXT, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`ip`, `packageName`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // A fixed id with OR REPLACE keeps exactly one row that holds the identity hash.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '65996cf67f7331a52e78ad19023de7ba')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Only the data table is dropped; room_master_table is left in place.
        connection.execSQL("DROP TABLE IF EXISTS `connection_data`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Needed on every open so that writes through the DAO reach observers of connection_data.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // A standard step before migrating; this schema creates no FTS triggers of its own.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // The number after the NOT NULL flag is the primary-key position (ip 1, packageName 2,
        // others 0), so any change in type, nullability or key order fails the check.
        val _columnsConnectionData: MutableMap<String, TableInfo.Column> = mutableMapOf("ip" to TableInfo.Column("ip", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY), "packageName" to TableInfo.Column("packageName", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY), "appName" to TableInfo.Column("appName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "port" to TableInfo.Column("port", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "protocol" to TableInfo.Column("protocol", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY), "domain" to TableInfo.Column("domain", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY), "timestamp" to TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysConnectionData: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesConnectionData: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoConnectionData: TableInfo = TableInfo("connection_data", _columnsConnectionData, _foreignKeysConnectionData, _indicesConnectionData)
        // Reads the layout that the table actually has in the file.
        val _existingConnectionData: TableInfo = TableInfo.read(connection, "connection_data")
        if (!_infoConnectionData.equals(_existingConnectionData)) {
          // On a mismatch, the message holds both layouts so the difference can be seen, and the
          // open is treated as failed.
          return RoomOpenDelegate.ValidationResult(false, "connection_data(com.lantavia.webprotectiondns.sdk.internal.db.connection.ConnectionData).\n" +
              " Expected:\n" + _infoConnectionData + "\n" +
              " Found:\n" + _existingConnectionData)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // There are no FTS shadow tables or views, so both maps stay empty and only connection_data is
    // watched.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "connection_data")
  }

  public override fun clearAllTables() {
    // false means there are no foreign keys to account for while connection_data is emptied.
    super.performClear(false, "connection_data")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Maps the DAO to its converter list, which is empty.
    _typeConvertersMap[ConnectionDao::class] = ConnectionDaoImpl.getTypeConverters()
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    // Empty, which matches createAutoMigrations returning no migrations.
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun getConnectionDao(): ConnectionDao = connectionDao.value

  private fun createConnectionDao(internalDb: ConnectionDatabase_Impl): ConnectionDaoImpl {
    // Passes this instance so that the DAO's statements run on this database.
    val result = ConnectionDaoImpl(internalDb)
    return result
  }
}
