/*
 * Writes log messages to files under one lock and uploads them, only on an unmetered network, when
 * a 60-minute window ends or the file count passes its limit. The window's end is a timestamp
 * stored in preferences: start sets it, and each elapsed check moves it forward whether or not an
 * upload happened. Separately, per-module boolean enable flags are fetched from a cloud settings
 * endpoint and stored, triggered by a receiver listening for the same action string under which a
 * periodic task is scheduled. init must run first to open both preference files, and
 * attachApplicationContext before logToFile needs to check connectivity.
 */
package com.bd.android.shared.logging

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import androidx.core.content.ContextCompat
import com.bd.android.shared.cloudcom.BdMelnoRex
import com.bd.android.shared.connectivity.ConnectivityUtils
import com.bd.android.shared.scheduler.BDTaskScheduler
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import time.Clock
import java.util.concurrent.TimeUnit

internal object ErrorLogging : BaseLogging(
    "ErrorLogsFolder",
    "evrovio-mobile-logs",
) {
    private lateinit var applicationContext: Context

    private const val TAG = "ErrorLogging"
    private const val SETTINGS_PREFERENCES_FILE = "module_settings_preferences"
    private const val ERROR_LOGGING_PREFERENCES_FILE = "error_logging_preferences"

    private const val FINISH_TIMESTAMP_KEY = "com.lantavia.logs.evrovio.finish.timestamp"
    private const val LOGGING_TIME: Long = 60L // duration in minutes
    private var isInitialized: Boolean = false

    private const val SETTINGS_REQUEST_ACTION = "com.bd.android.shared.logging.ErrorLogging.SETTINGS_REQUEST"
    private const val SETTINGS_REQUEST_FLEX: Long = 1L
    private const val SETTINGS_REQUEST_INTERVAL: Long = 24L

    private val fileWriteLock = Any()

    /**
     * Falls back to 0 when init has not run or nothing was stored, so the first check counts as
     * elapsed and resets the window.
     */
    private val finishTime: Long
        get() = errorLoggingSharedPreferences?.getLong(FINISH_TIMESTAMP_KEY, 0) ?: 0

    @JvmStatic
    fun logToFile(message: String) {
        // One lock covers the elapsed check, upload, file rotation and write, so concurrent
        // callers cannot interleave them.
        synchronized(fileWriteLock) {
            if (timeElapsed()) {
                log(TAG, "Time elapsed! Sending logs to server and resetting the finish time!")
                // applicationContext is lateinit, so reaching this before attachApplicationContext
                // throws UninitializedPropertyAccessException.
                if (ConnectivityUtils.isConnectedToUnmeteredNetwork(applicationContext)) {
                    log(TAG, "WiFi connected! Sending logs to server and resetting the finish time!")
                    sendAllFilesToCloud(isStop = true, isErrorLogger = true)
                } else {
                    log(TAG, "Not connected to WiFi, skipping log upload")
                }
                // The window is reset even when the upload was skipped; with now at 1,000,000 ms
                // the new finish is 4,600,000 ms.
                setFinishTime(Clock.currentTimeMillis() + TimeUnit.MINUTES.toMillis(LOGGING_TIME))
            }
            // Fires only when the folder holds exactly one file more than maxFilesNumber and no
            // send is already running.
            if (getFilesInFolder().size == maxFilesNumber + 1 && !fileSendingInProgress) {
                log(TAG, "Max number of files reached! Sending all files to cloud!")
                if (ConnectivityUtils.isConnectedToUnmeteredNetwork(applicationContext)) {
                    log(TAG, "Max number of files reached and WiFi connected! Sending all files to cloud!")
                    sendAllFilesToCloud(isStop = true, isErrorLogger = true)
                } else {
                    log(TAG, "Max number of files reached but not on WiFi, skipping upload")
                }
            }
            createNewFileIfNecessary()
            writeToFile(message)
        }
    }

    @JvmStatic
    fun logToFileExt(tag: String = "Ext", log: String) {
        // Tag "Net" with log "x" gives "[Ext:Net] -> x"; the default tag gives "[Ext] -> x".
        logToFile(if (tag != "Ext") {
            "[Ext:$tag] -> $log"
        } else {
            "[$tag] -> $log"
        })
    }

    private fun setFinishTime(finishTime: Long) {
        errorLoggingSharedPreferences?.edit()?.putLong(FINISH_TIMESTAMP_KEY, finishTime)?.apply()
    }

    private fun timeElapsed(): Boolean {
        return Clock.currentTimeMillis() >= finishTime
    }

    fun attachApplicationContext(applicationContext: Context) {
        this.applicationContext = applicationContext
    }

    private var settingsSharedPreferences: SharedPreferences? = null

    private var errorLoggingSharedPreferences: SharedPreferences? = null

    /**
     * This method sends a request to the cloud to get the settings for the logging module.
     * The response is a JSON object containing the settings for the logging module.
     */
    fun fetchErrorLoggingSettings() {
        // Returns early when init has not opened the settings file.
        if (settingsSharedPreferences == null) {
            log(TAG, "Settings shared preferences are not initialized")
            return
        }

        val params = JSONObject().apply {
            put("app_id", EvroVioProvider.appId)
        }

        // A new scope per call means this returns at once and the flags are saved later, off the
        // caller's thread.
        CoroutineScope(Dispatchers.Default).launch {
            val cloudResponse =
                BdMelnoRex().request(
                    "connect/default_app_settings",
                    "getDefaults",
                    params,
                    null,
                )

            // Any status other than 200 aborts, leaving previously stored flags unchanged.
            if (cloudResponse.httpResponseCode != 200) {
                log(TAG, "Failed to fetch settings from cloud: ${cloudResponse.errorResponse}")
                return@launch
            }

            val responseJson = cloudResponse.resultResponse ?: run {
                log(TAG, "Result response is null")
                return@launch
            }

            val logsObject = responseJson.optJSONObject("logs") ?: run {
                log(TAG, "Logs object not found in response")
                return@launch
            }

            val editor = settingsSharedPreferences?.edit() ?: run {
                log(TAG, "Failed to get SharedPreferences editor")
                return@launch
            }
            val items = logsObject.keys()
            if (items == null) {
                log(TAG, "Settings JSON is empty or null")
            } else {
                while (items.hasNext()) {
                    val key = items.next()
                    // A non-boolean value makes getBoolean throw before apply is reached, so no
                    // flags from this response are committed.
                    editor.putBoolean(key, logsObject.getBoolean(key))
                }
                editor.apply()
            }
            // Also logged when keys() returned null and nothing was written.
            log(TAG, "Module settings saved successfully")
        }
    }

    override fun init(context: Context) {
        super.init(context)
        // super.init runs on every call; only the preference setup is guarded.
        if (isInitialized) return
        log(TAG, "Initializing ErrorLogging...")
        settingsSharedPreferences =
            context.getSharedPreferences(SETTINGS_PREFERENCES_FILE, Context.MODE_PRIVATE)
        errorLoggingSharedPreferences =
            context.getSharedPreferences(ERROR_LOGGING_PREFERENCES_FILE, Context.MODE_PRIVATE)
        isInitialized = true
    }

    fun isLoggingEnabled(moduleName: String): Boolean {
        // Unknown modules, and calls made before init, both report disabled.
        return settingsSharedPreferences?.getBoolean(moduleName, false) ?: false
    }

    /**
     * Ignores a null intent, action or context and fetches settings only for the settings request
     * action.
     */
    private val settingsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                log(TAG, "Intent is null, cannot process action")
                return
            }

            val action = intent.action
            if (action == null) {
                log(TAG, "Intent action is null, cannot process action")
                return
            }
            if (context == null) {
                log(TAG, "Context or intent is null, cannot process action")
                return
            }

            if (action == SETTINGS_REQUEST_ACTION) {
                log(TAG, "Settings request received")
                fetchErrorLoggingSettings()
            }
        }
    }

    fun registerSettingsReceiver(context: Context) {
        val intentFilter = IntentFilter(SETTINGS_REQUEST_ACTION)
        // Not exported, so broadcasts from other apps are not delivered to it.
        ContextCompat.registerReceiver(
            context,
            settingsReceiver,
            intentFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    fun scheduleSettingsRequest(context: Context) {
        // The 24-hour interval becomes 86,400 seconds and the 1-hour flex 3,600 seconds; the
        // action string matches the receiver's filter.
        BDTaskScheduler.getInstance(context).schedulePeriodicTask(
            0,
            SETTINGS_REQUEST_ACTION,
            null,
            TimeUnit.HOURS.toSeconds(SETTINGS_REQUEST_INTERVAL),
            TimeUnit.HOURS.toSeconds(SETTINGS_REQUEST_FLEX),
            true,
            false,
        )
        log(TAG, "Settings request scheduled every $SETTINGS_REQUEST_INTERVAL hours with a flex of $SETTINGS_REQUEST_FLEX hours")
    }

    override fun setDeviceAndModulesInfo(deviceAndModulesInfo: ExtraInfoLogger) {
        log(TAG, "Updating ErrorLogging device and modules info...")
        super.setDeviceAndModulesInfo(deviceAndModulesInfo)
    }

    fun start() {
        // Opens a fresh window ending 60 minutes, or 3,600,000 ms, from now.
        setFinishTime(Clock.currentTimeMillis() + TimeUnit.MINUTES.toMillis(LOGGING_TIME))
    }

    fun unregisterSettingsReceiver(context: Context) {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, so that case is only logged.
            context.unregisterReceiver(settingsReceiver)
        } catch (e: IllegalArgumentException) {
            log(TAG, "Settings receiver was not registered")
        }
    }
}
