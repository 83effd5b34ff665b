/*
 * Stores and reads rows of the connection_data table through a RoomDatabase, running every
 * statement inside performBlocking. A timestamp of 0 marks a row not yet handled. getAll returns
 * only those rows, updateTimestamps then stamps them all with one time, and deleteExpired removes
 * stamped rows once they are older than one of two caller-given ages, chosen by whether domain is
 * empty. Rows are inserted with INSERT OR IGNORE, so saving a key that is already present leaves
 * the stored row unchanged, and clear empties the table whatever the timestamps.
 */
package com.lantavia.webprotectiondns.sdk.internal.db.connection

import connection.ConnectionDao
import connection.ConnectionData
import kotlin.reflect.KClass
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.SQLiteStatement
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ConnectionDaoImpl(
  __db: RoomDatabase,
) : ConnectionDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every saveConnection call.
   */
  private val __insertionAdapterOfConnectionData: EntityInsertAdapter<ConnectionData>
  init {
    this.__db = __db
    this.__insertionAdapterOfConnectionData = object : EntityInsertAdapter<ConnectionData>() {
      // OR IGNORE turns a row whose key already exists into a no-op instead of an error, so the
      // first data saved for that key is the data that is kept.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `connection_data` (`ip`,`packageName`,`appName`,`port`,`protocol`,`domain`,`timestamp`) VALUES (?,?,?,?,?,?,?)"

      // Placeholders are 1-based and follow the column order of the INSERT; port and protocol
      // widen from Int to Long because integers bind as Long.
      protected override fun bind(statement: SQLiteStatement, entity: ConnectionData) {
        statement.bindText(1, entity.ip)
        statement.bindText(2, entity.packageName)
        statement.bindText(3, entity.appName)
        statement.bindLong(4, entity.port.toLong())
        statement.bindLong(5, entity.protocol.toLong())
        // domain is the only nullable field, so null needs an explicit bindNull; an empty string
        // is stored as text, and deleteExpired treats it like null.
        val _tmpDomain: String? = entity.domain
        if (_tmpDomain == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpDomain)
        }
        statement.bindLong(7, entity.timestamp)
      }
    }
  }

  /**
   * Write in a transaction (read-only false, in-transaction true); insertAndReturnId yields the
   * new row id, or -1 when OR IGNORE skipped the row.
   */
  public override fun saveConnection(connectionData: ConnectionData): Long = performBlocking(__db, false,
      true) { _connection ->
    val _result: Long = __insertionAdapterOfConnectionData.insertAndReturnId(_connection,
        connectionData)
    _result
  }

  public override fun getAll(): List<ConnectionData> {
    // Only unstamped rows are read, so a row saved with a nonzero timestamp never appears here.
    val _sql: String = "SELECT * FROM connection_data WHERE timestamp = 0"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name once, before the loop; a missing column throws instead of
        // reading the wrong field.
        val _columnIndexOfIpAddress: Int = getColumnIndexOrThrow(_stmt, "ip")
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "packageName")
        val _columnIndexOfAppName: Int = getColumnIndexOrThrow(_stmt, "appName")
        val _columnIndexOfPort: Int = getColumnIndexOrThrow(_stmt, "port")
        val _columnIndexOfProtocol: Int = getColumnIndexOrThrow(_stmt, "protocol")
        val _columnIndexOfDomain: Int = getColumnIndexOrThrow(_stmt, "domain")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _result: MutableList<ConnectionData> = mutableListOf()
        // step() returns false past the last row, so no match gives an empty list.
        while (_stmt.step()) {
          val _item: ConnectionData
          val _tmpIpAddress: String
          _tmpIpAddress = _stmt.getText(_columnIndexOfIpAddress)
          val _tmpPackageName: String
          _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          val _tmpAppName: String
          _tmpAppName = _stmt.getText(_columnIndexOfAppName)
          val _tmpPort: Int
          // Values came from Int in bind, so narrowing back with toInt loses nothing for rows
          // written by saveConnection.
          _tmpPort = _stmt.getLong(_columnIndexOfPort).toInt()
          val _tmpProtocol: Int
          _tmpProtocol = _stmt.getLong(_columnIndexOfProtocol).toInt()
          // isNull is checked first because getText cannot return a Kotlin null for a NULL column.
          val _tmpDomain: String?
          if (_stmt.isNull(_columnIndexOfDomain)) {
            _tmpDomain = null
          } else {
            _tmpDomain = _stmt.getText(_columnIndexOfDomain)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          _item = ConnectionData(_tmpIpAddress,_tmpPackageName,_tmpAppName,_tmpPort,_tmpProtocol,_tmpDomain,_tmpTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        // Runs even when a column lookup or read throws, so the statement is always released.
        _stmt.close()
      }
    }
  }

  /**
   * Stamps every row still at 0 with currentTimeInMillis; call it after getAll, because stamped
   * rows are no longer returned there, and passing 0 leaves them pending.
   */
  public override fun updateTimestamps(currentTimeInMillis: Long) {
    val _sql: String = "UPDATE connection_data SET timestamp = ? WHERE timestamp = 0"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, currentTimeInMillis)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Rows with a null or empty domain expire after oneDayInMillis and the others after
   * sevenDaysInMillis; a row goes when timestamp + age < now. With now 700,000,000 and one day
   * 86,400,000, an empty-domain row stamped at 600,000,000 is deleted (686,400,000 < now), while
   * one stamped at 650,000,000 stays (736,400,000).
   */
  public override fun deleteExpired(
    currentTimeInMillis: Long,
    oneDayInMillis: Long,
    sevenDaysInMillis: Long,
  ) {
    // timestamp != 0 in both branches keeps unstamped rows, however old, until updateTimestamps
    // has run.
    val _sql: String = """
        |
        |    DELETE FROM connection_data
        |    WHERE ((domain IS NULL OR domain = '') AND timestamp + ? < ? AND timestamp != 0)
        |    OR ((domain IS NOT NULL AND domain != '') AND timestamp + ? < ? AND timestamp != 0)
        |
        """.trimMargin()
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The bind order matches the four placeholders: age then now for the empty-domain branch,
        // then age then now for the other branch.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, oneDayInMillis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, currentTimeInMillis)
        _argIndex = 3
        _stmt.bindLong(_argIndex, sevenDaysInMillis)
        _argIndex = 4
        _stmt.bindLong(_argIndex, currentTimeInMillis)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row, stamped or not, in one write transaction.
   */
  public override fun clear(): Unit {
    val _sql: String = "DELETE FROM connection_data"
    performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every ConnectionData field maps straight to a SQLite type;
     * ConnectionDatabase_Impl reads this list for ConnectionDao.
     */
    public fun getTypeConverters(): List<KClass<*>> = emptyList()
  }
}
