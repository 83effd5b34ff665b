/*
 * Buffers user-account event JSON as files in a user-account-evrovio-events folder under filesDir.
 * storeEvent writes one file per call. readAndSendEventJsonStrings reads each file named with the
 * event prefix, hands its text to a listener, then deletes those files and finishes with a null
 * call. disable and enable flip a flag that stops reading, while storing goes on regardless.
 */
package app.settings

import android.content.Context
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import java.io.File
import java.io.FileWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Store the events on the local disk
class UserAccountOfflineJsonFilesManager(private val context: Context) {

    companion object {
        private const val EVROVIO_PREFIX = "user-account-evrovio-plugin"
        /**
         * Expands to "user-account-evrovio-plugin-event"; reading matches files by this same prefix.
         */
        private const val EVROVIO_EVENT_PREFIX = "$EVROVIO_PREFIX-event"
    }

    /**
     * Read once per pass through isAcceptedPrefix; when it is false, files stay on disk and the
     * listener gets only null.
     */
    private var enabled = true

    // Folder for storing the event(s)
    private fun getOrCreateDirectory(): File {
        val dir = File(context.filesDir, "user-account-evrovio-events")
        // mkdir creates only the last folder, which is enough because Context.filesDir already
        // exists.
        if (!dir.exists()) {
            dir.mkdir()
        }
        return dir
    }

    suspend fun storeEvent(eventId: String, jsonString: String) {
        DebugLogger.i(
            PLUGIN_TAG,
            "UserAccountOfflineJsonFilesManager - storeEventJsonString"
        )
        writeJsonFile(EVROVIO_EVENT_PREFIX, eventId, jsonString)
    }

    private suspend fun writeJsonFile(filePrefix: String, eventId: String, jsonString: String) {
        withContext(Dispatchers.IO) {
            val hash = jsonString.hashCode().toString()
            val timeStamp = System.currentTimeMillis()
            // e.g. "user-account-evrovio-plugin-event7-<hash>-<millis>.json" for eventId "7";
            // identical text stored in the same millisecond reuses the name and FileWriter
            // overwrites it.
            val file = File(getOrCreateDirectory(), filePrefix + eventId + "-" + hash + "-" + "$timeStamp" + ".json")
            FileWriter(file).use {
                it.write(jsonString)
            }
        }
    }

    suspend fun readAndSendJsonStrings(
        filePrefix: String,
        externalListener: (String?) -> Unit
    ) {
        withContext(Dispatchers.IO) {
            // Captured before the loops, so calling disable during a pass does not stop that pass.
            val isEnabled = isAcceptedPrefix(filePrefix)
            val files = getOrCreateDirectory().listFiles()

            if (files != null) {
                for (file in files) {
                    // Any file whose name starts with the prefix is read, whatever its extension.
                    if (file.name.startsWith(filePrefix) && isEnabled) {
                        val jsonString = file.readText()
                        // Sleep for 25ms before handing the string to the listener
                        delay(25)
                        // The listener runs on an IO dispatcher thread, not on the caller's
                        // thread.
                        externalListener(jsonString)
                    }
                }
                for (file in files) {
                    if (file.name.startsWith(filePrefix) && isEnabled) {
                        file.delete()
                    }
                }
            }
            DebugLogger.i(
                PLUGIN_TAG,
                "UserAccountOfflineJsonFilesManager - readAndSendJsonStrings - DONE"
            )
            externalListener(null)
        }
    }

    suspend fun readAndSendEventJsonStrings(externalListener: (String?) -> Unit) {
        DebugLogger.i(
            PLUGIN_TAG,
            "UserAccountOfflineJsonFilesManager - readAndSendEventJsonStrings - START"
        )

        readAndSendJsonStrings(EVROVIO_EVENT_PREFIX, externalListener)
    }

    /**
     * Accepts only EVROVIO_EVENT_PREFIX, and only while enabled; any other prefix makes
     * readAndSendJsonStrings send nothing but the closing null.
     */
    private fun isAcceptedPrefix(filePrefix: String): Boolean {
        if (!enabled) return false

        return when (filePrefix) {
            EVROVIO_EVENT_PREFIX -> true
            else -> false
        }
    }

    /**
     * Stops later read passes from delivering or deleting files; storeEvent still writes them.
     */
    fun disable() {
        enabled = false
    }

    fun enable() {
        enabled = true
    }
}
