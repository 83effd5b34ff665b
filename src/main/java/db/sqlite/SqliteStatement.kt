/*
 * Abstracts a prepared SQL statement: bind parameters, step through result rows, read columns by
 * index, then reset or close.
 */
package db.sqlite

interface SqliteStatement : AutoCloseable {
    override fun close()
    fun reset()
    fun isNull(index: Int): Boolean
    fun getText(index: Int): String
    fun getLong(index: Int): Long
    /**
     * Any nonzero stored integer reads as true; only zero reads as false.
     */
    fun getBoolean(index: Int): Boolean {
        return getLong(index) != 0L
    }
    fun getColumnCount(): Int
    fun getColumnName(index: Int): String
    fun bindText(index: Int, value: String)
    fun bindLong(index: Int, value: Long)
    fun bindNull(index: Int)
    fun step(): Boolean
}
