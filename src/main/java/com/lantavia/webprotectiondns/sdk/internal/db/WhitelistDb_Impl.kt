/*
 * Supplies the Room schema for version 1 of the whitelist database. It creates, drops, validates
 * and clears the single `whitelistedDomains` table and hands out its DAO. The open delegate
 * creates the table and the Room master row on first creation. On each open it starts the
 * invalidation tracker. It also checks the live table against the expected layout, so a mismatch
 * is reported instead of being read silently.
 */
package com.lantavia.webprotectiondns.sdk.internal.db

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
import whitelist.WhitelistDao

@Suppress("unchecked_cast")
internal class WhitelistDb_Impl : WhitelistDb() {
    /**
     * The DAO is built on the first `getDao` call and then shared, so one database instance has
     * one DAO.
     */
    private val daoLazy: Lazy<WhitelistDao> = lazy { WhitelistDao_Impl(this) }

    override fun createOpenDelegate() =
        object : RoomOpenDelegate(1, "6271545cffd2d27ef8a96395758f7830", "ff124f85183515b7f84108e6eca6b28c") {
            override fun createAllTables(connection: SQLiteConnection) {
                // Both columns are NOT NULL and `domain_name` is the primary key, so each domain
                // is stored at most once.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `whitelistedDomains` (`domain_name` TEXT NOT NULL, `domain_timeout` INTEGER NOT NULL, PRIMARY KEY(`domain_name`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6271545cffd2d27ef8a96395758f7830')")
            }

            override fun dropAllTables(connection: SQLiteConnection) {
                // Only the whitelist table is dropped here; the master table is left alone.
                connection.execSQL("DROP TABLE IF EXISTS `whitelistedDomains`")
            }

            override fun onCreate(connection: SQLiteConnection) = Unit

            override fun onOpen(connection: SQLiteConnection) {
                // The tracker is set up on every open so that changes to `whitelistedDomains` can
                // be reported to observers.
                this@WhitelistDb_Impl.internalInitInvalidationTracker(connection)
            }

            override fun onPreMigrate(connection: SQLiteConnection) {
                dropFtsSyncTriggers(connection)
            }

            override fun onPostMigrate(connection: SQLiteConnection) = Unit

            // Builds the expected table description and compares it with the one read from the
            // open connection. A mismatch returns false with both descriptions in the message.
            override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                val _columnsWhitelistedDomains: MutableMap<String, TableInfo.Column> = mutableMapOf()
                // The arguments mean TEXT, not null, primary-key position 1 and no default value;
                // `domain_timeout` below uses position 0, so it is not part of the key.
                _columnsWhitelistedDomains.put("domain_name", TableInfo.Column("domain_name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsWhitelistedDomains.put("domain_timeout", TableInfo.Column("domain_timeout", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysWhitelistedDomains: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
                val _indicesWhitelistedDomains: MutableSet<TableInfo.Index> = mutableSetOf()
                val _infoWhitelistedDomains: TableInfo = TableInfo("whitelistedDomains", _columnsWhitelistedDomains, _foreignKeysWhitelistedDomains, _indicesWhitelistedDomains)
                val _existingWhitelistedDomains: TableInfo = read(connection, "whitelistedDomains")
                if (!_infoWhitelistedDomains.equals(_existingWhitelistedDomains)) {
                    return RoomOpenDelegate.ValidationResult(false, "whitelistedDomains(com.lantavia.webprotectiondns.sdk.internal.db.WhitelistObj).\n Expected:\n" + _infoWhitelistedDomains + "\n Found:\n" + _existingWhitelistedDomains)
                }
                return RoomOpenDelegate.ValidationResult(true, null)
            }
        }

    override fun clearAllTables() {
        // The false flag matches the empty foreign-key set declared for the table during
        // validation.
        super.performClear(false, "whitelistedDomains")
    }

    override fun getRequiredTypeConverterClasses(): Map<KClass<out Any>, List<KClass<out Any>>> {
        val _typeConvertersMap: MutableMap<KClass<out Any>, List<KClass<out Any>>> = mutableMapOf()
        // The DAO uses no type converters, so its entry maps to an empty list.
        _typeConvertersMap.put(WhitelistDao::class, WhitelistDao_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
        // The schema has a single version, so there are no auto-migration specs and no
        // auto-migrations.
        return _autoMigrationSpecsSet
    }

    override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        val _autoMigrations: MutableList<Migration> = mutableListOf()
        return _autoMigrations
    }

    override fun getDao(): WhitelistDao = daoLazy.value

    override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
        val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
        // Only `whitelistedDomains` is tracked, with no shadow tables and no views.
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "whitelistedDomains")
    }
}
