package belbedex.offline.storage

import android.content.Context
import com.lantavia.evrovio.bridge.sdkmodules.background_service.controller.OfflineEventsStore
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import java.io.File
import java.io.FileWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class OfflineJsonFilesManager(private val context: Context) : OfflineEventsStore {
    companion object {
        private const val PREFIX_EVENT_JSON_FILE = "chat-protection-evrovio-plugin-event"
    }

    //region Init
    private val storageDir: File
        get() {
            // Re-checked on every access, so the directory is recreated if removed; the mkdir
            // result is not checked.
            val storageDir = File(context.filesDir, "chat-protection-evrovio-events")
            if (!storageDir.exists()) {
                storageDir.mkdir()
            }
            return storageDir
        }
    //endregion

    //region Store JSON String
    /**
     * Save an event JSON string in a local file
     * @param eventId - The ID of the event
     * @param jsonString - The event as a JSON formatted string
     */
    override suspend fun storeEventJsonString(eventId: String, jsonString: String) {
        DebugLogger.i(PLUGIN_TAG, "BelbeDexOfflineJsonFilesManager - storeEventJsonString")
        storeJsonString(PREFIX_EVENT_JSON_FILE, eventId, jsonString)
    }

    private suspend fun storeJsonString(
        filePrefix: String,
        eventId: String,
        jsonString: String
    ) {
        withContext(Dispatchers.IO) {
            val timestampLong = System.currentTimeMillis()
            val timestamp = timestampLong.toString()
            val objHash = jsonString.hashCode().toString()
            // E.g. eventId "42", hash 123, time 1000 gives
            // "chat-protection-evrovio-plugin-event42-123-1000.json". The same event and text in the
            // same millisecond reuse the name and overwrite.
            val name = filePrefix + eventId + "-" + objHash + "-" + timestamp + ".json"
            val file = File(storageDir, name)
            FileWriter(file).use {
                it.write(jsonString)
            }

        }
    }
    //endregion

    //region Get JSON String
    private suspend fun readAndSendJsonStrings(filePrefix: String, externalListener: (String?) -> Unit) {
        withContext(Dispatchers.IO) {
            // not on the main thread
            val sendingEnabled = isEventPrefixEnabled(filePrefix)
            // One listing serves both loops, so files stored while sending are neither sent nor
            // deleted in this pass.
            val files = storageDir.listFiles().orEmpty()
            for (file in files) {
                if (file.name.startsWith(filePrefix) && sendingEnabled) {
                    val jsonString = file.readText()
                    delay(25)
                    externalListener(jsonString)
                }
            }
            // Deleting waits until every file was passed on; if the listener throws, nothing is
            // deleted and all are sent again next time.
            for (file in files) {
                if (file.name.startsWith(filePrefix) && sendingEnabled) {
                    file.delete() // delete file once it was sent
                }
            }
            DebugLogger.i(
                PLUGIN_TAG,
                "BelbeDexOfflineJsonFilesManager - readAndSendJsonStrings - DONE"
            )
            // Sent even when sending is disabled or no file matched.
            externalListener(null) // null marks the end of the stored strings
        }
    }

    override suspend fun readAndSendEventJsonStrings(externalListener: (String?) -> Unit) {
        DebugLogger.i(
            PLUGIN_TAG,
            "BelbeDexOfflineJsonFilesManager - readAndSendEventJsonStrings - START"
        )
        readAndSendJsonStrings(PREFIX_EVENT_JSON_FILE, externalListener)
    }

    //endregion

    //region Disable Message Sending
    private var enabled = true
    /**
     * Only the event prefix is accepted; while disabled nothing is read or deleted.
     */
    fun isEventPrefixEnabled(filePrefix: String): Boolean =
        if (enabled) filePrefix == PREFIX_EVENT_JSON_FILE
        else false

    override fun disable() {
        enabled = false
    }

    override fun enable() {
        enabled = true
    }
    //endregion
}
