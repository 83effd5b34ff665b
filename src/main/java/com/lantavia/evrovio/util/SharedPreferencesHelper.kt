/*
 * Persists service state in one private preferences file: the latest failed scan code and message,
 * the last keep-alive ping time, and whether the last scan finished in background. Each setter and
 * reset opens its own editor and writes with apply(), so disk writes are asynchronous. Absent keys
 * read as defaults: null for the strings, 0 for the timestamp, false for the flag.
 */
package com.lantavia.evrovio.util

import android.content.Context

class SharedPreferencesHelper(val context: Context) {

    companion object {
        // Shared Preferences
        private const val EVROVIO_SERVICE_SHARED_PREF_NAME =
            "evrovio_service_shared_pref"

        // Latest failed scan error code
        private const val EVROVIO_SERVICE_SCAN_ERROR_CODE =
            "evrovio_service_scan_error_code"

        // Latest failed scan error message
        private const val EVROVIO_SERVICE_SCAN_ERROR_MESSAGE =
            "evrovio_service_scan_error_message"

        // Last keep alive ping call timestamp
        private const val EVROVIO_SERVICE_LAST_KEEP_ALIVE_PING_CALL_TIMESTAMP =
            "evrovio_service_last_keep_alive_ping_call_timestamp"

        // Last scan finished in background
        private const val EVROVIO_SERVICE_LAST_SCAN_FINISHED_IN_BACKGROUND =
            "evrovio_service_last_scan_finished_in_background"
    }

    /**
     * Opened once per helper instance; MODE_PRIVATE limits the file to this app.
     */
    private val sharedPreferences = context.getSharedPreferences(
        EVROVIO_SERVICE_SHARED_PREF_NAME,
        Context.MODE_PRIVATE
    )

    /**
     * Clears the three scan entries but leaves the ping timestamp in place. Each removal is
     * applied separately, one after another.
     */
    fun resetAllAntimalwareSharedPrefs() {
        resetLastScanFinishedInBackground()
        resetFailedScanErrorCode()
        resetFailedScanErrorMessage()
    }

    fun resetFailedScanErrorCode() {
        sharedPreferences.edit().remove(EVROVIO_SERVICE_SCAN_ERROR_CODE).apply()
    }

    fun getFailedScanErrorCode(): String? {
        return sharedPreferences.getString(EVROVIO_SERVICE_SCAN_ERROR_CODE, null)
    }

    fun saveFailedScanErrorCode(code: String) {
        sharedPreferences.edit().putString(EVROVIO_SERVICE_SCAN_ERROR_CODE, code).apply()
    }

    fun resetFailedScanErrorMessage() {
        sharedPreferences.edit().remove(EVROVIO_SERVICE_SCAN_ERROR_MESSAGE).apply()
    }

    fun getFailedScanErrorMessage(): String? {
        return sharedPreferences.getString(EVROVIO_SERVICE_SCAN_ERROR_MESSAGE, null)
    }

    fun saveFailedScanErrorMessage(message: String) {
        sharedPreferences.edit().putString(EVROVIO_SERVICE_SCAN_ERROR_MESSAGE, message).apply()
    }

    /**
     * Returns 0 when no ping has been saved or after resetLastPingCallTimestamp.
     */
    fun getLastPingCallTimestamp(): Long {
        return sharedPreferences.getLong(EVROVIO_SERVICE_LAST_KEEP_ALIVE_PING_CALL_TIMESTAMP, 0L)
    }

    fun saveLastPingCallTimestamp(timestamp: Long) {
        sharedPreferences.edit().putLong(EVROVIO_SERVICE_LAST_KEEP_ALIVE_PING_CALL_TIMESTAMP, timestamp).apply()
    }

    fun resetLastPingCallTimestamp() {
        sharedPreferences.edit().remove(EVROVIO_SERVICE_LAST_KEEP_ALIVE_PING_CALL_TIMESTAMP).apply()
    }

    /**
     * Returns false both when the flag was never set and after a reset.
     */
    fun isLastScanFinishedInBackground(): Boolean {
        return sharedPreferences.getBoolean(EVROVIO_SERVICE_LAST_SCAN_FINISHED_IN_BACKGROUND, false)
    }

    fun setLasScanFinishedInBackground(scanFinishedInBackground: Boolean) {
        sharedPreferences.edit().putBoolean(EVROVIO_SERVICE_LAST_SCAN_FINISHED_IN_BACKGROUND, scanFinishedInBackground).apply()
    }

    fun resetLastScanFinishedInBackground() {
        sharedPreferences.edit().remove(EVROVIO_SERVICE_LAST_SCAN_FINISHED_IN_BACKGROUND).apply()
    }
}
