/*
 * Room implementation of EventsDao that runs each query through performBlocking on the database
 * passed in. Reads are read-only and outside a transaction: they prepare the SQL, bind the
 * argument, step through the rows and rebuild Event objects. Writes run inside a transaction. Each
 * prepared statement is closed in a finally block, so a failed bind or read still releases it.
 */
package com.lantavia.karma.cache

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

internal class EventsDao_Impl(
    __db: RoomDatabase,
) : EventsDao {
    private val __db: RoomDatabase

    private val __insertAdapterOfEvent: EntityInsertAdapter<Event>

    init {
        this.__db = __db
        this.__insertAdapterOfEvent = object : EntityInsertAdapter<Event>() {
            // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next key; any other
            // id replaces the row with that key. Example: a new Event with id 0 gets a fresh key,
            // while an Event read back with id 7 and inserted again overwrites row 7.
            public override fun createQuery(): String = "INSERT OR REPLACE INTO `Events` (`event_name`,`event_time`,`extra_data`,`id`) VALUES (?,?,?,nullif(?, 0))"

            public override fun bind(statement: SQLiteStatement, entity: Event) {
                statement.bindText(1, entity.name)
                statement.bindLong(2, entity.time)
                val _tmpExtra: String? = entity.extra
                // A null extra is bound as SQL NULL, matching the nullable extra_data column.
                if (_tmpExtra == null) {
                    statement.bindNull(3)
                } else {
                    statement.bindText(3, _tmpExtra)
                }
                statement.bindLong(4, entity.id.toLong())
            }
        }
    }

    public override fun getEventsList(timestamp: Long): List<Event> {
        val _sql: String = "Select * from Events where event_time <= ?"
        return performBlocking(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // Rows whose event_time equals the timestamp are included, because the query uses
                // <=.
                _stmt.bindLong(_argIndex, timestamp)
                // Column positions are looked up by name once, before the loop, and the lookup
                // throws if a column is missing.
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "event_name")
                val _columnIndexOfTime: Int = getColumnIndexOrThrow(_stmt, "event_time")
                val _columnIndexOfExtra: Int = getColumnIndexOrThrow(_stmt, "extra_data")
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _result: MutableList<Event> = mutableListOf()
                while (_stmt.step()) {
                    val _item: Event
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpTime: Long
                    _tmpTime = _stmt.getLong(_columnIndexOfTime)
                    val _tmpExtra: String?
                    if (_stmt.isNull(_columnIndexOfExtra)) {
                        _tmpExtra = null
                    } else {
                        _tmpExtra = _stmt.getText(_columnIndexOfExtra)
                    }
                    // The constructor takes no id, so id is set after the Event is built, with the
                    // stored Long narrowed to Int.
                    _item = Event(_tmpName,_tmpTime,_tmpExtra)
                    _item.id = _stmt.getLong(_columnIndexOfId).toInt()
                    _result.add(_item)
                }
                // No matching rows give an empty list, not null.
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public override fun getEventsByName(eventName: String): List<Event> {
        val _sql: String = "SELECT * FROM Events WHERE event_name = ?"
        return performBlocking(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // Compared with =, so the name must match exactly, including letter case under
                // SQLite's default collation.
                _stmt.bindText(_argIndex, eventName)
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "event_name")
                val _columnIndexOfTime: Int = getColumnIndexOrThrow(_stmt, "event_time")
                val _columnIndexOfExtra: Int = getColumnIndexOrThrow(_stmt, "extra_data")
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _result: MutableList<Event>
                _result = mutableListOf()
                while (_stmt.step()) {
                    val _item: Event
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpTime: Long
                    _tmpTime = _stmt.getLong(_columnIndexOfTime)
                    val _tmpExtra: String?
                    if (_stmt.isNull(_columnIndexOfExtra)) {
                        _tmpExtra = null
                    } else {
                        _tmpExtra = _stmt.getText(_columnIndexOfExtra)
                    }
                    _item = Event(_tmpName,_tmpTime,_tmpExtra)
                    _item.id = _stmt.getLong(_columnIndexOfId).toInt()
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public override fun insertEvent(event: Event) {
        // The adapter binds the Event and runs its INSERT OR REPLACE inside a write transaction.
        performBlocking(__db, false, true) { _connection ->
            __insertAdapterOfEvent.insert(_connection, event)
        }
    }

    public override fun deleteEvent(
        eventName: String,
        eventTime: Long,
    ) {
        val _sql: String = "DELETE FROM Events WHERE event_name = ? and event_time = ?"
        // Finding no matching row is not an error; the DELETE simply removes nothing.
        performBlocking(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, eventName)
                _argIndex = 2
                _stmt.bindLong(_argIndex, eventTime)
                // A single step runs the DELETE, which returns no rows.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    public override fun dropEvents() {
        val _sql: String = "DELETE FROM Events"
        performBlocking(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Removes all rows. The AUTOINCREMENT counter is not reset, so new ids keep
                // counting from the highest id ever used.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    public companion object {
        public fun getRequiredConverters(): List<KClass<out Any>> = emptyList()
    }
}
