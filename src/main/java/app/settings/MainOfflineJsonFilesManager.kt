/*
 * Saves JSON strings as separate files in a directory under the app's files dir and later replays
 * them to a listener. Storing writes one file per call on the IO dispatcher; reading passes the
 * text of each file named with the event prefix to the listener, deletes those files, then sends
 * null to mark the end. The enabled flag only gates reading and deleting, never storing.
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

class MainOfflineJsonFilesManager(private val context: Context) {

    companion object {
        private const val MAIN_EVROVIO_EVENTS_DIRECTORY = "main-evrovio-events"
        private const val PREFIX_MAIN_EVROVIO_EVENT = "main-evrovio-plugin-event"
    }

    /**
     * While false, a read pass delivers and deletes nothing but still sends the final null.
     */
    private var enabled = true

    private fun getOrCreateEventsDirectory(): File {
        val mainEvrovioEventsDir = File(context.filesDir, MAIN_EVROVIO_EVENTS_DIRECTORY)
        if (!mainEvrovioEventsDir.exists()) {
            // The mkdir result is ignored; if it fails, writing throws and listFiles returns null,
            // skipping delivery.
            mainEvrovioEventsDir.mkdir()
        }
        return mainEvrovioEventsDir
    }

    suspend fun storeEventJsonString(eventId: String, jsonString: String) {
        DebugLogger.i(PLUGIN_TAG, "MainOfflineJsonFilesManager - storeEventJsonString")
        storeJsonString(PREFIX_MAIN_EVROVIO_EVENT, eventId, jsonString)
    }

    private suspend fun storeJsonString(filePrefix: String, eventId: String, jsonString: String) {
        withContext(Dispatchers.IO) {
            // <filePrefix><eventId>-<hashcode>-<timestampmillis>.json

            val stringHashCode = jsonString.hashCode().toString()
            // For event "42" this gives "main-evrovio-plugin-event42-<hash>-<millis>.json"; a
            // negative hash yields a double dash.
            val fileName = "$filePrefix$eventId-$stringHashCode-${System.currentTimeMillis()}.json"
            val file = File(getOrCreateEventsDirectory(), fileName)
            FileWriter(file).use {
                it.write(jsonString)
            }
        }
    }

    suspend fun readAndSendJsonStrings(filePrefix: String, externalListener: (String?) -> Unit) {
        withContext(Dispatchers.IO) {
            val markedAsEnabled = matchesEnabledPrefix(filePrefix)

            // listFiles promises no order, so files are replayed in whatever order the file system
            // returns.
            getOrCreateEventsDirectory().listFiles()?.let { filteredFiles ->
                val allFiles = filteredFiles

                // read & push the strings
                allFiles.forEach { file ->
                    if (file.name.startsWith(filePrefix) && markedAsEnabled) {
                        file.readText().also {
                            delay(25)
                            externalListener(it)
                        }
                    }
                }

                // delete the files after successfully pushing them
                allFiles.forEach { file ->
                    if (file.name.startsWith(filePrefix) && markedAsEnabled) {
                        // Reached only after every matching file was delivered, so an exception
                        // while reading or in the listener leaves all of them on disk.
                        file.delete()
                    }
                }
            }

            DebugLogger.i(PLUGIN_TAG, "MainOfflineJsonFilesManager - readAndSendJsonStrings - DONE")
            // Also sent when listing fails or nothing matches, so the listener sees an end marker
            // in those cases too.
            externalListener(null)
        }
    }

    /**
     * Reads all stored event json strings and forwards them to the [externalListener] one-by-one.
     */
    suspend fun readAndSendEventJsonStrings(externalListener: ((String?) -> Unit)) {
        DebugLogger.i(PLUGIN_TAG, "MainOfflineJsonFilesManager - readAndSendEventJsonStrings - START")
        readAndSendJsonStrings(PREFIX_MAIN_EVROVIO_EVENT, externalListener)
    }

    /**
     * Only the event prefix can be enabled; any other prefix makes a read pass skip every file.
     */
    private fun matchesEnabledPrefix(filePrefix: String): Boolean {
        return when (filePrefix) {
            PREFIX_MAIN_EVROVIO_EVENT -> {
                enabled
            }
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
