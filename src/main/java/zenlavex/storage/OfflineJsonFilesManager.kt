/*
 * Saves JSON event payloads as separate files in an app-private directory and later replays them
 * to a listener, deleting them afterwards. storeEventJsonString writes one file per call on the IO
 * dispatcher. readAndSendEventJsonStrings hands each matching file's content to the callback,
 * removes those files, then signals completion with null. The enabled flag, switched by enable and
 * disable, gates only reading, and storing never checks it.
 */
package zenlavex.storage

import android.content.Context
import com.lantavia.evrovio.util.DebugLogger
import com.lantavia.evrovio.util.PLUGIN_TAG
import java.io.File
import java.io.FileWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class OfflineJsonFilesManager (private val context: Context) {

    private var enabled: Boolean = true

    private fun isEnabledForPrefix(filePrefix: String): Boolean {
        // Any prefix other than the one event prefix yields false, so the reader passes only the
        // final null.
        return enabled && filePrefix=="scam-alert-evrovio-plugin-event"
    }

    private fun ensureEventDirectory(): File {
        val directory = File(context.filesDir, "scam-alert-evrovio-events")
        if(!directory.exists()) {
            directory.mkdir()
        }
        return directory
    }

    suspend fun storeEventJsonString(eventId: String, jsonString: String) {
        DebugLogger.i(PLUGIN_TAG, "ZenlaVexOfflineJsonFilesManager - storeEventJsonString")
        storeJsonString("scam-alert-evrovio-plugin-event", eventId, jsonString)
    }

    internal suspend fun storeJsonString(filePrefix: String, eventId: String, jsonString: String) = withContext(Dispatchers.IO) {
        val hashCode = jsonString.hashCode().toString()
        val timestamp = System.currentTimeMillis()
        // The name starts with the prefix that readAndSendJsonStrings filters on; the content hash
        // and millisecond timestamp keep repeated stores of one event in separate files, e.g.
        // "scam-alert-evrovio-plugin-event42-<hash>-<millis>.json".
        val timestampedFileName = "${filePrefix}${eventId}-$hashCode-$timestamp.json"
        val file = File(ensureEventDirectory(), timestampedFileName)
        // FileWriter replaces any file of the same name, and use closes it even if write throws.
        FileWriter(file).use { writer -> writer.write(jsonString) }
    }

    internal suspend fun readAndSendJsonStrings(filePrefix: String, externalListener: (jsonBundle: String?) -> Unit) = withContext(Dispatchers.IO) {
        // This copy is taken once, so calling disable during a pass does not stop that pass.
        val enabled = isEnabledForPrefix(filePrefix)

        // A null listing skips both loops, leaving only the null completion signal.
        val files = ensureEventDirectory().listFiles()
        files?.forEach { file ->
            if (file.name.startsWith(filePrefix) && enabled) {
                val fileContent = file.readText()
                // The suspending delay spaces out deliveries, and a cancelled coroutine stops here
                // before any file is deleted.
                delay(25)
                externalListener(fileContent)
            }
        }

        // Files are removed only after all of them have been handed to the listener
        files?.forEach { file ->
            if(file.name.startsWith(filePrefix) && enabled) {
                file.delete()
            }
        }
        DebugLogger.i(PLUGIN_TAG, "ZenlaVexOfflineJsonFilesManager - readAndSendJsonStrings - DONE")
        // Null marks the end of the pass even when nothing matched or reading was disabled.
        externalListener(null)
    }

    suspend fun readAndSendEventJsonStrings(externalListener: (jsonBundle: String?) -> Unit) {
        DebugLogger.i(PLUGIN_TAG, "ZenlaVexOfflineJsonFilesManager - readAndSendEventJsonStrings - START")
        readAndSendJsonStrings("scam-alert-evrovio-plugin-event", externalListener)
    }

    fun disable() {
        this.enabled = false
    }

    fun enable() {
        this.enabled = true
    }

    companion object {
    }
}
