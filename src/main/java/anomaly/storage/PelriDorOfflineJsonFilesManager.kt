/*
 * Saves JSON strings as separate files in a folder under the app's files directory, then later
 * hands them to a listener and removes them. Each store writes one file on the IO dispatcher. A
 * read lists the folder, passes each matching file's text to the listener with a short pause
 * between files, deletes those files only after all were sent, and ends by passing null. The
 * enabled flag, switched by enable and disable, gates reading only, so storing still writes files
 * while disabled.
 */
package anomaly.storage

import android.content.Context
import com.lantavia.evrovio.bridge.sdkmodules.background_service.controller.OfflineEventsStore
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import java.io.File
import java.io.FileWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal open class PelriDorOfflineJsonFilesManager(
    private val context: Context,
    private val folderName: String = FOLDER_NAME,
    private val filePrefixEvent: String = FILE_PREFIX_EVENT,
) : OfflineEventsStore {
    var enabled: Boolean = true

    /**
     * Called on every store and read, so the folder is created on first use rather than at
     * construction.
     */
    private fun getEventsDirectory(): File {
        val file = File(context.filesDir, folderName)
        if (!file.exists()) {
            file.mkdir()
        }
        return file
    }

    override suspend fun storeEventJsonString(eventId: String, jsonString: String) {
        DebugLogger.i(PLUGIN_TAG, "PelriDorOfflineJsonFilesManager - storeEventJsonString")
        storeJsonString(filePrefixEvent, eventId, jsonString)
    }

    suspend fun storeJsonString(
        filePrefix: String,
        eventId: String,
        jsonString: String,
    ) {
        withContext(Dispatchers.IO) {
            // eventId "a1" gives "app-anomaly-evrovio-plugin-eventa1-<hash>-<millis>.json"; the
            // content hash and timestamp keep repeated stores of one event in separate files.
            val filename =
                filePrefix + eventId +
                    "-" + jsonString.hashCode().toString() +
                    "-" + System.currentTimeMillis().toString() + ".json"
            val jsonFile = File(getEventsDirectory(), filename)
            FileWriter(jsonFile).use { writer -> writer.write(jsonString) }
        }
    }

    /**
     * Sends the content of every stored json file with the given prefix to the listener.
     * When all files were read, the listener receives NULL.
     * Then the files will be deleted.
     */
    suspend fun readAndSendJsonStrings(
        filePrefix: String,
        externalListener: (String?) -> Unit,
    ) {
        withContext(Dispatchers.IO) {
            // shouldRead is computed once per call, so calling disable during a pass does not stop
            // files already being sent.
            val shouldRead = acceptsPrefix(filePrefix)
            // listFiles gives null when the folder cannot be listed; then nothing is sent, but the
            // null end marker still is.
            val eventJsonFiles: Array<File>? = getEventsDirectory().listFiles()
            eventJsonFiles?.let {
                for (file in it) {
                    if (file.name.startsWith(filePrefix) && shouldRead) {
                        val eventJsonString = file.readText()
                        delay(25L)
                        externalListener(eventJsonString)
                    }
                }
                // Deleting in a second pass means that if readText or the listener throws, no file
                // is deleted and all of them are sent again next time.
                for (file in it) {
                    if (file.name.startsWith(filePrefix) && shouldRead) {
                        file.delete()
                    }
                }
            }
            DebugLogger.i(
                PLUGIN_TAG,
                "PelriDorOfflineJsonFilesManager - readAndSendJsonStrings - DONE",
            )
            // Null marks the end of the batch and is sent even when reading is disabled or no file
            // matches.
            externalListener(null)
        }
    }

    override suspend fun readAndSendEventJsonStrings(externalListener: (String?) -> Unit) {
        DebugLogger.i(
            PLUGIN_TAG,
            "PelriDorOfflineJsonFilesManager - readAndSendEventJsonStrings - START",
        )
        readAndSendJsonStrings(filePrefixEvent, externalListener)
    }

    /**
     * Only filePrefixEvent is accepted, and only while enabled; with enabled false, every prefix
     * gives false.
     */
    private fun acceptsPrefix(filePrefix: String) =
        enabled && when (filePrefix) {
            filePrefixEvent -> true
            else -> false
        }

    override fun disable() {
        enabled = false
    }

    override fun enable() {
        enabled = true
    }

    companion object {
        private const val FOLDER_NAME = "app-anomaly-evrovio-events"
        private const val FILE_PREFIX_EVENT = "app-anomaly-evrovio-plugin-event"
    }
}
