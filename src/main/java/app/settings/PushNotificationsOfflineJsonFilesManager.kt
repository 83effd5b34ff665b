/*
 * Keeps push-notification event JSON on the app's internal storage until it can be handed on.
 * storeEvent writes each string to its own file in a push-notifications folder under filesDir.
 * readAndSendEventJsonStrings later reads every matching file, passes each text to a listener,
 * deletes those files and ends with a null call. The enabled flag, set by enable and disable,
 * gates only reading, never storing.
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

class PushNotificationsOfflineJsonFilesManager(
    private val context: Context
) {

    companion object {
        private const val EVROVIO_EVENT_PREFIX = "push-notification-evrovio-plugin"
    }

    private var enabled = true

    // Folder for storing the event(s)
    private fun getOrCreateDirectory(): File {
        val dir = File(context.filesDir, "push-notifications")
        if (!dir.exists()) {
            dir.mkdir()
        }
        return dir
    }

    suspend fun storeEvent(eventId: String, jsonString: String) {
        DebugLogger.i(
            PLUGIN_TAG,
            "PushNotificationsOfflineJsonFilesManager - storeEventJsonString"
        )
        writeJsonFile(EVROVIO_EVENT_PREFIX, eventId, jsonString)
    }

    private suspend fun writeJsonFile(filePrefix: String, eventId: String, jsonString: String) {
        withContext(Dispatchers.IO) {
            // String.hashCode can be negative, so a hash of -5 with eventId "7" yields
            // "push-notification-evrovio-plugin7--5-<millis>.json".
            val hash = jsonString.hashCode().toString()
            val timeStamp = System.currentTimeMillis()
            // Name is prefix + eventId + "-" + hash + "-" + millis + ".json", e.g.
            // "push-notification-evrovio-plugin7-<hash>-<millis>.json" for eventId "7"; the same
            // event stored twice gets a second file.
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
            val isEnabled = isAcceptedPrefix(filePrefix)
            // listFiles returns null when the folder cannot be listed, and then only the closing
            // null is sent. Its order is not guaranteed, so events need not arrive in the order
            // they were stored.
            val files = getOrCreateDirectory().listFiles()

            if (files != null) {
                for (file in files) {
                    if (file.name.startsWith(filePrefix) && isEnabled) {
                        val jsonString = file.readText()
                        // Sleep for 25ms before handing the string to the listener
                        delay(25)
                        externalListener(jsonString)
                    }
                }
                // Deletion runs only after every matching file was delivered. If the listener
                // throws or the coroutine is cancelled during delay, no file is deleted and all of
                // them are read again on the next pass.
                for (file in files) {
                    if (file.name.startsWith(filePrefix) && isEnabled) {
                        file.delete()
                    }
                }
            }
            DebugLogger.i(
                PLUGIN_TAG,
                "PushNotificationsOfflineJsonFilesManager - readAndSendJsonStrings - DONE"
            )
            // Sent on every path, including when reading is disabled or no file matched, so the
            // listener can treat null as the end of a pass.
            externalListener(null)
        }
    }

    suspend fun readAndSendEventJsonStrings(externalListener: (String?) -> Unit) {
        DebugLogger.i(
            PLUGIN_TAG,
            "PushNotificationsOfflineJsonFilesManager - readAndSendEventJsonStrings - START"
        )

        readAndSendJsonStrings(EVROVIO_EVENT_PREFIX, externalListener)
    }

    private fun isAcceptedPrefix(filePrefix: String): Boolean {
        if (!enabled) return false

        return when (filePrefix) {
            EVROVIO_EVENT_PREFIX -> true
            else -> false
        }
    }

    fun disable() {
        enabled = false
    }

    fun enable() {
        enabled = true
    }
}
