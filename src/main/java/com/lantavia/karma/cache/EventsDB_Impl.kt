/*
 * Room implementation of EventsDB that creates, checks and tracks the Events table. When the file
 * is opened, Room uses the delegate from createOpenDelegate. On a fresh file the delegate creates
 * the tables. On every open it compares the live Events schema with the shape expected from the
 * entity, and fails with both shapes printed when they differ. The invalidation tracker watches
 * Events for writes. eventsDao hands out a single DAO bound to this database.
 */
package com.lantavia.karma.cache

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

internal class EventsDB_Impl : EventsDB() {
    /**
     * Built on the first eventsDao call and reused after that, so every caller shares one DAO
     * instance.
     */
    private val _eventsDao: Lazy<EventsDao> = lazy { EventsDao_Impl(this) }

    public override fun createOpenDelegate(): RoomOpenDelegate {
        // Version 1 matches the version in EventsDB's @Database annotation. The first string is
        // the same identity hash that createAllTables writes into room_master_table.
        val delegate = object : RoomOpenDelegate(1, "eb77e38cbbe6caf14c3a28d789cb4cde", "068384ab508221a167ef9777cb389a27") {
            public override fun createAllTables(connection: SQLiteConnection) {
                // Because id is AUTOINCREMENT, SQLite never reuses the key of a deleted row.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `Events` (`event_name` TEXT NOT NULL, `event_time` INTEGER NOT NULL, `extra_data` TEXT, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)")
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // Stores the identity hash so a later open can compare it with the hash this code
                // expects.
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'eb77e38cbbe6caf14c3a28d789cb4cde')")
            }

            // Only Events is dropped; room_master_table is left in place.
            public override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `Events`")
            }

            public override fun onCreate(connection: SQLiteConnection) {
            }

            public override fun onOpen(connection: SQLiteConnection) {
                // Sets up change tracking on each opened connection, so observers of Events learn
                // about writes.
                internalInitInvalidationTracker(connection)
            }

            public override fun onPreMigrate(connection: SQLiteConnection) {
                dropFtsSyncTriggers(connection)
            }

            public override fun onPostMigrate(connection: SQLiteConnection) {
            }

            // The expected shape: id is the only primary-key column, at position 1. event_name,
            // event_time and id are NOT NULL, and extra_data may be null. There are no foreign
            // keys and no indices. read then loads the actual shape of Events from SQLite.
            public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                val _columnsEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
                _columnsEvents.put("event_name", TableInfo.Column("event_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEvents.put("event_time", TableInfo.Column("event_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEvents.put("extra_data", TableInfo.Column("extra_data", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsEvents.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesEvents: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoEvents: TableInfo = TableInfo("Events", _columnsEvents, _foreignKeysEvents, _indicesEvents)
                val _existingEvents: TableInfo = read(connection, "Events")
                // Any difference fails the open, and the message lists both shapes. For example,
                // extra_data declared NOT NULL in the file would fail.
                if (!_infoEvents.equals(_existingEvents)) {
                    return RoomOpenDelegate.ValidationResult(false, """
                            |Events(com.lantavia.karma.cache.Event).
                            | Expected:
                            |$_infoEvents
                            | Found:
                            |$_existingEvents""".trimMargin())
                }
                return RoomOpenDelegate.ValidationResult(true, null)
            }
        }
        return delegate
    }

    /**
     * There are no shadow tables or views, so Events is the only table whose changes are tracked.
     */
    public override fun createInvalidationTracker(): InvalidationTracker {
        val shadowTablesMap: MutableMap<String, String> = mutableMapOf()
        val viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
        return InvalidationTracker(this, shadowTablesMap, viewTables, "Events")
    }

    public override fun clearAllTables() {
        // Empties only the Events table.
        super.performClear(false, "Events")
    }

    public override fun getRequiredTypeConverterClasses(): Map<KClass<out Any>, List<KClass<out Any>>> {
        val _typeConvertersMap: MutableMap<KClass<out Any>, List<KClass<out Any>>> = mutableMapOf()
        // EventsDao needs no type converters, so its list is empty.
        _typeConvertersMap.put(EventsDao::class, EventsDao_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    /**
     * Version 1 has no auto-migrations, so this set and the list below are both empty.
     */
    public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
        return _autoMigrationSpecsSet
    }

    public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        val _autoMigrations: MutableList<Migration> = mutableListOf()
        return _autoMigrations
    }

    public override fun eventsDao(): EventsDao = _eventsDao.value
}
