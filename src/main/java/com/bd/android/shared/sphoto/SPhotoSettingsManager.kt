/*
 * Persists snap-photo settings for two screens, APPLOCK and ANTITHEFT, in one private
 * SharedPreferences file: a per-screen enabled flag, a per-screen photo list stored as Gson JSON,
 * global event and upload flags, and a failed-unlock counter. One shared instance lives in the
 * companion object; initialize() must run before instance is read, and each later call replaces
 * that instance. Most public methods are synchronized on the instance, while dispose() and the
 * companion use a separate static lock. Lists are read by getSPhotoItems, edited by the caller and
 * written back by saveSPhotoItems, which deleteOldSPhotoItems and
 * updateShowNotificationSPhotoItems both follow.
 */
package com.bd.android.shared.sphoto

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.bd.android.shared.NotInitializedException
import com.google.gson.Gson
import java.io.File
import java.util.LinkedList
import org.json.JSONObject

/**
 * The private constructor means instances come only from initialize(), which also records
 * connectSource in the companion.
 */
class SPhotoSettingsManager private constructor(private val context: Context, private val connectSource: JSONObject?) {

    /**
     * Opened per instance in MODE_PRIVATE, but the file is named by a constant, so an instance
     * built by a later initialize() sees the same stored values.
     */
    private val mPrefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Check if the settings contain a value for the given screen
     */
    fun containsSPhotoSetting(screen: SPhotoManager.Screen): Boolean {
        // contains() reports whether a value was ever written, independent of its value;
        // setDefaultSPhotoAppsState uses the same check so an existing APPLOCK flag is not
        // overwritten.
        return when(screen) {
            SPhotoManager.Screen.APPLOCK -> mPrefs.contains(PREF_SNAP_PHOTO_ENABLED_APPLOCK)
            SPhotoManager.Screen.ANTITHEFT -> mPrefs.contains(PREF_SNAP_PHOTO_ENABLED_DEVICE)
        }
    }

    @Synchronized
    fun deleteOldSPhotoItems(filesDir: File?) {
        // Set by either of two triggers: the legacy key being present, or any invalid item being
        // dropped from either screen's list.
        var willDeleteFiles = false
        // If the legacy setting exists, drop it and delete the stored files.
        if (mPrefs.contains(PREF_SNAP_PHOTO_ITEMS)) {
            val editor = mPrefs.edit()
            editor.remove(PREF_SNAP_PHOTO_ITEMS)
            editor.apply()
            willDeleteFiles = true
        }

        // Items with a null fileName or a time of 0 or less are removed through the iterator, and
        // a list is re-saved only if it changed; for example, a list of three with one item at
        // time 0 is saved back with two.
        for (screen in SPhotoManager.Screen.entries) {
            val photos = getSPhotoItems(screen)
            val itr = photos.iterator()
            var needReSave = false
            while (itr.hasNext()) {
                val item = itr.next()
                if (item.fileName == null || item.time <= 0) {
                    itr.remove()
                    needReSave = true
                    willDeleteFiles = true
                }
            }
            if (needReSave)
                saveSPhotoItems(screen, photos)
        }
        // When triggered, every entry of filesDir is deleted, not just the files of the removed
        // items; listFiles() returns null when filesDir is not a readable directory.
        if (willDeleteFiles && filesDir != null) {
            val allFiles = filesDir.listFiles()
            if (allFiles != null) {
                for (file in allFiles) {
                    file.delete()
                }
            }
        }
    }

    fun dispose() {
        // Clears every key, including the flags, both lists and the counter; it locks the
        // companion lock, not this instance's monitor.
        synchronized(lock) {
            val editor = mPrefs.edit()
            editor.clear()
            editor.apply()
        }
    }

    @Synchronized
    fun getSPhotoEnabled(screen: SPhotoManager.Screen): Boolean {
        return when(screen) {
            // An unset flag reads as false for both screens.
            SPhotoManager.Screen.APPLOCK -> mPrefs.getBoolean(PREF_SNAP_PHOTO_ENABLED_APPLOCK, false)
            SPhotoManager.Screen.ANTITHEFT -> mPrefs.getBoolean(PREF_SNAP_PHOTO_ENABLED_DEVICE, false)
        }
    }

    @get:Synchronized
    @set:Synchronized
    var sPhotoFocusEvent: Boolean
        get() {
            return mPrefs.getBoolean(PREF_SNAP_PHOTO_FOCUS_EVENT, false)
        }
        set(newEvent) {
            val editor = mPrefs.edit()
            editor.putBoolean(PREF_SNAP_PHOTO_FOCUS_EVENT, newEvent)
            editor.apply()
        }

    @Synchronized
    fun getSPhotoItems(screen: SPhotoManager.Screen): LinkedList<SPhotoData> {
        // A missing key yields "", which Gson parses to null, so the elvis returns a new empty
        // list; callers therefore always get a mutable list whose edits persist only after
        // saveSPhotoItems.
        val itemsJson: String? = when(screen) {
            SPhotoManager.Screen.APPLOCK -> {
                mPrefs.getString(PREF_SNAP_PHOTO_ITEMS_APPLOCK, "")
            }
            SPhotoManager.Screen.ANTITHEFT -> {
                mPrefs.getString(PREF_SNAP_PHOTO_ITEMS_DEVICE, "")
            }
        }

        val g = Gson()
        return g.fromJson<LinkedList<SPhotoData>>(itemsJson, SPhotoManager.SPHOTO_ITEMS_TYPE) ?: return LinkedList()
    }

    @get:Synchronized
    @set:Synchronized
    var sPhotoNewEvent: Boolean
        get() {
            return mPrefs.getBoolean(PREF_SNAP_PHOTO_NEW_EVENT, false)
        }
        set(newEvent) {
            val editor = mPrefs.edit()
            editor.putBoolean(PREF_SNAP_PHOTO_NEW_EVENT, newEvent)
            editor.apply()
        }

    @get:Synchronized
    @set:Synchronized
    var sPhotoUploadEnabled: Boolean
        get() {
            return mPrefs.getBoolean(PREF_SNAP_PHOTO_UPLOAD_CENTRAL, false)
        }
        set(enabled) {
            val editor = mPrefs.edit()
            editor.putBoolean(PREF_SNAP_PHOTO_UPLOAD_CENTRAL, enabled)
            editor.apply()
        }

    fun getUnlockFailedAttemptsSPManager(): Int {
        return mPrefs.getInt(PREF_UNLOCK_FAILED_ATTEMPTS_SPM, 0)
    }

    fun incrementFailedAttemptsSPManager() {
        // Read-then-write of the stored count, for example 2 becomes 3; an unset count starts from
        // 0.
        val oldNoAttempts: Int = getUnlockFailedAttemptsSPManager()
        val prefsEditor = mPrefs.edit()
        prefsEditor.putInt(PREF_UNLOCK_FAILED_ATTEMPTS_SPM, oldNoAttempts + 1)
        prefsEditor.apply()
    }

    fun resetUnlockFailedAttemptsSPManager() {
        // Stores 0 rather than removing the key, so the read default and the stored value agree.
        val prefsEditor = mPrefs.edit()
        prefsEditor.putInt(PREF_UNLOCK_FAILED_ATTEMPTS_SPM, 0)
        prefsEditor.apply()
    }

    @Synchronized
    fun saveSPhotoItems(screen: SPhotoManager.Screen, photos: LinkedList<SPhotoData>) {
        val g = Gson()
        // Uses the same type token that getSPhotoItems reads with, so the stored JSON parses back
        // into a LinkedList<SPhotoData>.
        val itemsJson = g.toJson(photos, SPhotoManager.SPHOTO_ITEMS_TYPE)

        when(screen) {
            SPhotoManager.Screen.APPLOCK -> {
                val editor = mPrefs.edit()
                editor.putString(PREF_SNAP_PHOTO_ITEMS_APPLOCK, itemsJson)
                editor.apply()
            }
            SPhotoManager.Screen.ANTITHEFT -> {
                val editor = mPrefs.edit()
                editor.putString(PREF_SNAP_PHOTO_ITEMS_DEVICE, itemsJson)
                editor.apply()
            }
        }
    }

    @Synchronized
    fun setDefaultSPhotoAppsState(isConfigured: Boolean) {
        // The result is just isConfigured; only the APPLOCK flag receives a default here, and
        // ANTITHEFT stays unset.
        val blnDefaultValue = if (isConfigured) {
            true
        } else {
            false
        }

        // If no value is stored yet, set the default for applock
        if (!mPrefs.contains(PREF_SNAP_PHOTO_ENABLED_APPLOCK)) {
            setSPhotoEnabled(SPhotoManager.Screen.APPLOCK, blnDefaultValue) // Applock
        }
    }

    @Synchronized
    fun setSPhotoEnabled(screen: SPhotoManager.Screen, enabled: Boolean) {
        when(screen) {
            SPhotoManager.Screen.APPLOCK -> {
                val editor = mPrefs.edit()
                editor.putBoolean(PREF_SNAP_PHOTO_ENABLED_APPLOCK, enabled)
                editor.apply()
            }
            SPhotoManager.Screen.ANTITHEFT -> {
                val editor = mPrefs.edit()
                editor.putBoolean(PREF_SNAP_PHOTO_ENABLED_DEVICE, enabled)
                editor.apply()
            }
        }
    }

    @Synchronized
    fun updateShowNotificationSPhotoItems(screen: SPhotoManager.Screen, appName: String?) {
        val itemsJson: String? = when(screen) {
            SPhotoManager.Screen.APPLOCK -> {
                mPrefs.getString(PREF_SNAP_PHOTO_ITEMS_APPLOCK, "")
            }
            SPhotoManager.Screen.ANTITHEFT -> {
                mPrefs.getString(PREF_SNAP_PHOTO_ITEMS_DEVICE, "")
            }
        }

        val g = Gson()
        // Unlike getSPhotoItems, a missing or empty stored list makes this return without writing
        // anything.
        val items = g.fromJson<LinkedList<SPhotoData>>(itemsJson, SPhotoManager.SPHOTO_ITEMS_TYPE) ?: return

        // ANTITHEFT clears showNotification on every item; APPLOCK clears it on items whose
        // appName matches, or on all items when appName is null or empty, so with "X" and items
        // for X and Y only X changes.
        if (screen == SPhotoManager.Screen.ANTITHEFT) {
            for (item in items) {
                item.showNotification = false
            }
        } else {
            for (item in items) {
                if (TextUtils.equals(appName, item.appName) || TextUtils.isEmpty(appName))
                    item.showNotification = false
            }
        }

        // The list is written back even when no item changed.
        saveSPhotoItems(screen, items)
    }

    @Synchronized
    fun setSPhotoEnabled(enabled: Boolean) {
        // Each screen's flag is written through the per-screen overload, each with its own
        // apply().
        setSPhotoEnabled(SPhotoManager.Screen.APPLOCK, enabled)
        setSPhotoEnabled(SPhotoManager.Screen.ANTITHEFT, enabled)
    }

    companion object {
        private const val PREFS_NAME = "BDAntitheftSDK_PREFERENCES"
        private const val PREF_UNLOCK_FAILED_ATTEMPTS_SPM = "PREF_UNLOCK_SPM_FAILED_ATTEMPTS"

        // Legacy key, kept to detect old settings and remove the files
        private const val PREF_SNAP_PHOTO_ITEMS = "PREF_SNAP_PHOTO_ITEMS"
        private const val PREF_SNAP_PHOTO_ITEMS_APPLOCK = "PREF_SNAP_PHOTO_ITEMS_APPLOCK"
        private const val PREF_SNAP_PHOTO_ITEMS_DEVICE = "PREF_SNAP_PHOTO_ITEMS_DEVICE"

        private const val PREF_SNAP_PHOTO_NEW_EVENT = "PREF_SNAP_PHOTO_NEW_EVENT"
        private const val PREF_SNAP_PHOTO_UPLOAD_CENTRAL = "PREF_SNAP_PHOTO_UPLOAD_CENTRAL"
        private const val PREF_SNAP_PHOTO_ENABLED_APPLOCK = "PREF_SNAP_PHOTO_ENABLED"
        private const val PREF_SNAP_PHOTO_ENABLED_DEVICE = "PREF_SNAP_PHOTO_ENABLED_DEVICE"
        private const val PREF_SNAP_PHOTO_FOCUS_EVENT = "PREF_SNAP_PHOTO_FOCUS_EVENT"

        private val lock = Any()

        @SuppressLint("StaticFieldLeak")
        private var lastSource: JSONObject? = null

        @SuppressLint("StaticFieldLeak")
        private var sharedInstance: SPhotoSettingsManager? = null

        @JvmStatic
        val instance: SPhotoSettingsManager
            get() = synchronized(lock) {
                // Throws NotInitializedException until initialize() has run at least once.
                sharedInstance ?: throw NotInitializedException("Snap Photo Settings Manager not initialized. Make sure you called initialize() first.")
            }

        /**
         * Must be called before using, to initialize the manager.
         */
        @JvmStatic
        fun initialize(context: Context, connectSource: JSONObject?): SPhotoSettingsManager {
            synchronized(lock) {
                // References to a previous instance still work, since they read the same
                // preferences file.
                val instance = SPhotoSettingsManager(context, connectSource)
                this.sharedInstance = instance
                this.lastSource = connectSource
                return instance
            }
        }

        @JvmStatic
        fun getSource() = lastSource

        @JvmStatic
        fun setSource(connectSource: JSONObject?) = synchronized(lock) { lastSource = connectSource }
    }
}
