/*
 * Implements PreferenceStore over a private SharedPreferences file opened in init. Until init
 * runs, every read returns null or the given default, and every write or removal is silently
 * dropped. Writes use apply, so they are committed asynchronously. getInstance hands out one
 * shared instance, created lazily without locking.
 */
package settings3

import android.content.Context
import android.content.SharedPreferences

open class SharedPreferencesStore : PreferenceStore {

    private var prefs: SharedPreferences? = null

    /**
     * Calling init again replaces the handle; the file name is fixed, so every instance sees the
     * same data.
     */
    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("bd.connect", Context.MODE_PRIVATE)
    }

    override fun get(key: String): String? = prefs?.getString(key, null)

    override fun set(key: String, value: String) {
        prefs?.edit()?.putString(key, value)?.apply()
    }

    override fun remove(key: String) {
        prefs?.edit()?.remove(key)?.apply()
    }

    override fun getBoolean(key: String, defValue: Boolean): Boolean =
        prefs?.getBoolean(key, defValue) ?: defValue

    override fun putBoolean(key: String, value: Boolean) {
        prefs?.edit()?.putBoolean(key, value)?.apply()
    }

    override fun getInt(key: String, defValue: Int): Int =
        prefs?.getInt(key, defValue) ?: defValue

    override fun putInt(key: String, value: Int) {
        prefs?.edit()?.putInt(key, value)?.apply()
    }

    override fun getLong(key: String, defValue: Long): Long =
        prefs?.getLong(key, defValue) ?: defValue

    override fun putLong(key: String, value: Long) {
        prefs?.edit()?.putLong(key, value)?.apply()
    }

    companion object {
        private var instance: SharedPreferencesStore? = null

        fun getInstance(): SharedPreferencesStore {
            return instance ?: SharedPreferencesStore().also { instance = it }
        }
    }
}
