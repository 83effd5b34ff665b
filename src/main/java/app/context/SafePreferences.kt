package app.context

import android.content.SharedPreferences

/**
 * SharedPreferences that never throws on a read: a value stored under the key with another type
 * reads as the default instead of a ClassCastException. Writes go straight to the wrapped file.
 */
class SafePreferences(private val delegate: SharedPreferences) : SharedPreferences {

    private inline fun <T> safe(default: T, read: () -> T): T =
        try {
            read()
        } catch (e: ClassCastException) {
            default
        }

    override fun getAll(): MutableMap<String, *> = delegate.all

    override fun getString(key: String?, defValue: String?): String? = safe(defValue) { delegate.getString(key, defValue) }

    override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? =
        safe(defValues) { delegate.getStringSet(key, defValues) }

    override fun getInt(key: String?, defValue: Int): Int = safe(defValue) { delegate.getInt(key, defValue) }

    override fun getLong(key: String?, defValue: Long): Long = safe(defValue) { delegate.getLong(key, defValue) }

    override fun getFloat(key: String?, defValue: Float): Float = safe(defValue) { delegate.getFloat(key, defValue) }

    override fun getBoolean(key: String?, defValue: Boolean): Boolean = safe(defValue) { delegate.getBoolean(key, defValue) }

    override fun contains(key: String?): Boolean = delegate.contains(key)

    override fun edit(): SafeEditor = SafeEditor(delegate.edit())

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) =
        delegate.registerOnSharedPreferenceChangeListener(listener)

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener?) =
        delegate.unregisterOnSharedPreferenceChangeListener(listener)

    /** The editor of a SafePreferences; every put returns this SafeEditor for chaining. */
    class SafeEditor(private val editor: SharedPreferences.Editor) : SharedPreferences.Editor {
        override fun putString(key: String?, value: String?): SafeEditor = apply { editor.putString(key, value) }

        override fun putStringSet(key: String?, values: MutableSet<String>?): SafeEditor = apply { editor.putStringSet(key, values) }

        override fun putInt(key: String?, value: Int): SafeEditor = apply { editor.putInt(key, value) }

        override fun putLong(key: String?, value: Long): SafeEditor = apply { editor.putLong(key, value) }

        override fun putFloat(key: String?, value: Float): SafeEditor = apply { editor.putFloat(key, value) }

        override fun putBoolean(key: String?, value: Boolean): SafeEditor = apply { editor.putBoolean(key, value) }

        override fun remove(key: String?): SafeEditor = apply { editor.remove(key) }

        override fun clear(): SafeEditor = apply { editor.clear() }

        override fun commit(): Boolean = editor.commit()

        override fun apply() = editor.apply()
    }
}
