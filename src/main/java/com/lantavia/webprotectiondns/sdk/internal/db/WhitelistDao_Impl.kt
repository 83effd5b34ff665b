/*
 * Runs the SQL for the whitelist table on a Room database. Each public method wraps its work in
 * `performBlocking`, so callers block until the statement finishes. Writes use a writable
 * connection inside a transaction, and reads use a read-only one. Inserting goes through a
 * prepared insert adapter, while deletes and the select prepare a statement, bind it, step it and
 * always close it.
 */
package com.lantavia.webprotectiondns.sdk.internal.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import whitelist.WhitelistDao
import whitelist.WhitelistEntry

@Suppress("unchecked_cast")
internal class WhitelistDao_Impl(
    private val `__db`: RoomDatabase,
) : WhitelistDao {
    private val insertAdapter: EntityInsertAdapter<WhitelistEntry>

    init {
        // The adapter is built once per DAO and reused by every `insert` call.
        this.insertAdapter = object : EntityInsertAdapter<WhitelistEntry>() {
            // `domain_name` is the primary key, so OR REPLACE turns a repeated domain into an
            // update: inserting ("a.com", 100) and then ("a.com", 200) leaves one row with timeout
            // 200.
            override fun createQuery(): String = "INSERT OR REPLACE INTO `whitelistedDomains` (`domain_name`,`domain_timeout`) VALUES (?,?)"

            override fun bind(statement: SQLiteStatement, entity: WhitelistEntry) {
                statement.bindText(1, entity.domain)
                statement.bindLong(2, entity.timeout)
            }
        }
    }

    override fun remove(domain: String) {
        val _sql: String = "DELETE FROM whitelistedDomains WHERE domain_name = ?"
        // The flags are read-only false and in-transaction true; deleting a domain that is not
        // stored changes nothing and does not throw.
        return performBlocking(`__db`, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, domain)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    override fun getAll(): List<WhitelistEntry> {
        val _sql: String = "SELECT * FROM whitelistedDomains"
        // The read is read-only and runs outside a transaction.
        return performBlocking(`__db`, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Column indices are looked up by name, so a missing column throws here rather
                // than returning wrong data.
                val _columnIndexOfDomainName: Int = getColumnIndexOrThrow(_stmt, "domain_name")
                val _columnIndexOfDomainTimeout: Int = getColumnIndexOrThrow(_stmt, "domain_timeout")
                val _result: MutableList<WhitelistEntry> = mutableListOf()
                // Each step yields one row, and an empty table returns an empty list; with no
                // ORDER BY, the row order is not fixed.
                while (_stmt.step()) {
                    val _item: WhitelistEntry
                    val _tmpDomainName: String
                    _tmpDomainName = _stmt.getText(_columnIndexOfDomainName)
                    val _tmpDomainTimeout: Long
                    _tmpDomainTimeout = _stmt.getLong(_columnIndexOfDomainTimeout)
                    _item = WhitelistEntry(_tmpDomainName,_tmpDomainTimeout)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    override fun insert(wd: WhitelistEntry) {
        return performBlocking(`__db`, false, true) { _connection ->
            insertAdapter.insert(_connection, wd)
        }
    }

    /**
     * Clears every whitelisted domain in one statement, leaving the table itself in place.
     */
    override fun dropEvents() {
        val _sql: String = "DELETE FROM whitelistedDomains"
        return performBlocking(`__db`, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    public companion object {
        public fun getRequiredConverters(): List<KClass<out Any>> = listOf()
    }
}
