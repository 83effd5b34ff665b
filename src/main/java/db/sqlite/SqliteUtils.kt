/*
 * Convenience helpers over the SQLite connection interface.
 */
package db.sqlite

import android.database.SQLException

/**
 * Steps the statement once and closes it through use, so any result rows are discarded.
 */
fun SqliteConnection.execute(sql: String)
{
    prepare(sql).use { stmt ->
        stmt.step()
    }
}


/**
 * Never returns; for example, code 5 with a null message throws SQLException("Error code: 5").
 */
fun throwSqlError(errorCode: Int, errorMsg: String?): Nothing {
    val msgBuilder = StringBuilder()

    msgBuilder.append("Error code: $errorCode")
    if (errorMsg != null) {
        msgBuilder.append(", message: $errorMsg")
    }

    throw SQLException(msgBuilder.toString())
}
