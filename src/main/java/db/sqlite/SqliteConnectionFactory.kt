/*
 * Opens a SqliteConnection for the given database file name.
 */
package db.sqlite

interface SqliteConnectionFactory {
    fun openConnection(fileName: String): SqliteConnection
}
