/*
 * Abstracts an open SQLite connection that compiles SQL into closeable statements.
 */
package db.sqlite

interface SqliteConnection : AutoCloseable {
    override fun close()
    fun prepare(sql: String): SqliteStatement
}
