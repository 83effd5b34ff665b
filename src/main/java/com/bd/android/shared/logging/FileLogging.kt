package com.bd.android.shared.logging

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import java.util.concurrent.TimeUnit
import time.Clock

@Suppress("ConstPropertyName", "UNUSED")
object FileLogging : BaseLogging(
    "EvroVioLogsFolder",
    "evrovio-logs",
) {
    private const val TAG: String = "FileLogging"

    private const val FILE_LOGGING_PREFS: String = "evrovio-logs"

    private const val PREF_LOGS_KEY_LOGS_ENABLED = "com.lantavia.logs.evrovio.enable.state"
    private const val PREF_LOGS_KEY_FINISH_TIMESTAMP = "com.lantavia.logs.evrovio.finish.timestamp"

    const val MAX_LOGGING_TIME_MINUTES: Int = 180
    private var loggingSharedPrefs: SharedPreferences? = null

    var autoStopHandler: Handler? = null
    var autoStopRunnable: Runnable? = null

    private val startStopLock = Object()

    val isEnabled: Boolean
        get() = isLoggingEnabled

    private val fileWriteLock = Object()

    private var isInitialized: Boolean = false

    /**
     * Kept in SharedPreferences so the deadline survives a process restart. Before init() it reads
     * 0 and writes are dropped.
     */
    private var finishTime: Long
        set(value) {
            loggingSharedPrefs?.edit()?.putLong(PREF_LOGS_KEY_FINISH_TIMESTAMP, value)?.apply()
        }
        get() = loggingSharedPrefs?.getLong(PREF_LOGS_KEY_FINISH_TIMESTAMP, 0) ?: 0

    /**
     * Before init() this reads false and assignments are dropped, so start() only takes effect
     * after init().
     */
    var isLoggingEnabled: Boolean
        set(value) {
            loggingSharedPrefs?.edit()?.putBoolean(PREF_LOGS_KEY_LOGS_ENABLED, value)?.apply()
        }
        get() = loggingSharedPrefs?.getBoolean(PREF_LOGS_KEY_LOGS_ENABLED, false) ?: false

    /**
     * True whenever finishTime is 0, including after stop() or before init().
     */
    fun timeElapsed(): Boolean = Clock.currentTimeMillis() >= finishTime

    override fun init(context: Context) {
        // The base class is initialised on every call. Only the local setup below is guarded by
        // isInitialized.
        super.init(context)
        if (isInitialized) {
            return
        }
        log(TAG, "Initializing FileLogging...")
        loggingSharedPrefs = context.getSharedPreferences(FILE_LOGGING_PREFS, Context.MODE_PRIVATE)
        // Needs loggingSharedPrefs set first. Otherwise the stored state reads as disabled and no
        // auto-stop is rescheduled.
        checkAndRescheduleAutoStop()
        isInitialized = true
    }

    override fun setDeviceAndModulesInfo(deviceAndModulesInfo: ExtraInfoLogger) {
        log(TAG, "Updating FileLogging device and modules info...")
        super.setDeviceAndModulesInfo(deviceAndModulesInfo)
    }

    /**
     * Starts file logging for a specified duration.
     * If logging is already enabled, this function will reset the auto-stop timer.
     * @param durationMinutes The duration in minutes to enable logging.
     * Must be a positive value. If value is 0 or negative, 180 minutes will be used. If the duration is greater than 3 hours, logging will be limited to 3 hours!
     */
    fun start(durationMinutes: Int) {
        // For example, 0 or -5 become 180. Values above MAX_LOGGING_TIME_MINUTES are capped below,
        // so 500 also gives 180 minutes (10,800,000 ms).
        val duration = if (durationMinutes <= 0) 180 else durationMinutes
        synchronized(startStopLock) {
            createFolderIfNecessary()
            autoStopHandler?.removeCallbacks(autoStopRunnable ?: Runnable { })
            val minutesToMillis =
                TimeUnit.MINUTES.toMillis(duration.coerceAtMost(MAX_LOGGING_TIME_MINUTES).toLong())
            log(TAG, "Will log for ${duration.coerceAtMost(MAX_LOGGING_TIME_MINUTES)} minutes(s)!")
            // Set before enabling, so that logToFile never sees logging enabled alongside an old
            // or zero deadline and stops at once.
            finishTime = Clock.currentTimeMillis() + minutesToMillis
            scheduleAutoStop(
                minutesToMillis,
                "after ${duration.coerceAtMost(MAX_LOGGING_TIME_MINUTES)} minutes",
            )
            isLoggingEnabled = true
        }
    }

    /**
     * Stops the currently active file logging session.
     * It sends all collected log files to the cloud, cancels any scheduled auto-stop,
     * resets the log file number to the first available one, and marks logging as disabled in SharedPreferences.
     * If logging is already disabled, this function only logs that and returns.
     */
    fun stop() {
        // Checked outside the lock. stop() is also called while startStopLock is held; the
        // re-entry is allowed because JVM monitors are reentrant.
        if (!isLoggingEnabled) {
            log(TAG, "Logging is already stopped!")
            return
        }
        synchronized(startStopLock) {
            autoStopHandler?.removeCallbacks(autoStopRunnable ?: Runnable { })
            // Cleared so later removeCallbacks calls fall back to a no-op Runnable.
            autoStopRunnable = null
            sendAllFilesToCloud(true)
            finishTime = 0
            isLoggingEnabled = false
            // The next session starts writing from the first free file number.
            logFile = getFileByNumber(getFirstNumberAvailable())
            log(TAG, "Logging stopped!")
        }
    }

    /**
     * Schedules an auto-stop for the file logging session after the specified delay.
     * If an auto-stop is already scheduled, it will be cancelled before scheduling a new one.
     * @param delayMillis The delay in milliseconds before auto-stop should occur.
     * @param reason An optional string explaining the reason for auto-stop, which will be logged.
     */
    fun scheduleAutoStop(delayMillis: Long, reason: String = "") {
        autoStopHandler?.removeCallbacks(autoStopRunnable ?: Runnable { })
        // Rechecks the flag under the lock because logging may already have been stopped by the
        // time this runs.
        autoStopRunnable = Runnable {
            synchronized(startStopLock) {
                if (isLoggingEnabled) {
                    log(TAG, "Auto-stopping logging ${reason}!")
                    stop()
                }
            }
        }
        if (autoStopHandler == null) {
            // Created lazily on the main looper, so the auto-stop always runs on the main thread.
            autoStopHandler = Handler(Looper.getMainLooper())
        }
        autoStopHandler?.postDelayed(autoStopRunnable!!, delayMillis)
    }

    /**
     * Checks if the logging session should be stopped due to app restart,
     * or if its auto-stop should be rescheduled for the remaining time.
     * This is useful because if the app is killed and restarted,
     * the original auto-stop handler would be lost.
     * This function should be called during the app's initialization.
     */
    fun checkAndRescheduleAutoStop() {
        synchronized(startStopLock) {
            // A finishTime of 0 means no active deadline, so nothing is stopped or rescheduled.
            if (isLoggingEnabled && finishTime > 0) {
                val currentTime = Clock.currentTimeMillis()
                if (currentTime >= finishTime) {
                    log(TAG, "Logging session expired during app restart. Stopping logging.")
                    stop()
                } else {
                    // For example, a deadline of 10,000 and a current time of 4,000 reschedule the
                    // stop in 6,000 ms.
                    val remainingTime = finishTime - currentTime
                    log(
                        TAG,
                        "Rescheduling auto-stop for remaining ${remainingTime} millis after app restart.",
                    )
                    scheduleAutoStop(remainingTime, "after app restart (remaining time elapsed)")
                }
            }
        }
    }

    @JvmStatic
    fun logToFile(message: String) {
        // Uses a lock separate from startStopLock. stop() reached from here holds both locks,
        // fileWriteLock first.
        synchronized(fileWriteLock) {
            if (isLoggingEnabled) {
                if (timeElapsed()) {
                    log(TAG, "Time elapsed! Stopping logging!")
                    stop()
                    return
                }
                // Fires only when the count is exactly maxFilesNumber + 1 and no upload is
                // running.
                if (getFilesInFolder().size == maxFilesNumber + 1 && !fileSendingInProgress) {
                    log(TAG, "Max number of files reached! Sending all files to cloud!")
                    sendAllFilesToCloud(false)
                }
                createNewFileIfNecessary()
                writeToFile(message)
            } else {
                log(TAG, "Logging is not enabled, returning!")
            }
        }
    }

    @JvmStatic
    fun logToFileExt(tag: String = "Ext", log: String) {
        // For example, tag "Net" gives "[Ext:Net] -> msg", and the default tag gives "[Ext] ->
        // msg".
        val msgToLog = if (tag != "Ext") "[Ext:$tag]" else "[$tag]"
        logToFile("$msgToLog -> $log")
    }
}
