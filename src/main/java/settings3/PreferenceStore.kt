/*
 * Key-value storage contract that AppSettings reads and writes through; string reads are nullable,
 * while typed reads take a caller-supplied default.
 */
package settings3

interface PreferenceStore {
    operator fun get(key: String): String?
    operator fun set(key: String, value: String)
    fun remove(key: String)
    fun getBoolean(key: String, defValue: Boolean): Boolean
    fun putBoolean(key: String, value: Boolean)
    fun getInt(key: String, defValue: Int): Int
    fun putInt(key: String, value: Int)
    fun getLong(key: String, defValue: Long): Long
    fun putLong(key: String, value: Long)
}
