/*
 * Persists notification payload JSON strings as separate files in an app-private directory so they
 * can be delivered later. Each store call writes one file on the IO dispatcher. The read call
 * collects the matching files, hands them over, then deletes them. Listeners run on the main
 * dispatcher: first with the list, only when it is non-empty, then with null.
 */
package app.notifications.storage

import android.content.Context
import app.util4.AppLog
import java.io.File
import java.io.FileWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OfflineNotificationStore(private val context: Context) {

  /**
   * Recomputed on every access, and creates the directory if it is absent, so callers can list or
   * write into it directly.
   */
  private val payloadDirectory: File
    get() {
      val ret = File(context.filesDir, "evrovio-notifications-payload")
      if (!ret.exists())
        ret.mkdir()
      return ret
    }

  suspend fun hasNotificationPayloadJsonData(): Boolean {
    val ret = withContext(Dispatchers.IO) {
      // listFiles returns null on an I/O error, which counts as no payloads.
      payloadDirectory.listFiles()?.any { it.name.startsWith("evrovio-plugin-notification-payload-") }
        ?: false
    }
    AppLog.d(TAG, "hasNotificationPayloadJsonData: $ret")
    return ret
  }

  private suspend fun readAndSendJsonStrings(
    filePrefix: String,
    externalListener: (List<String>?) -> Unit
  ) {
    withContext(Dispatchers.IO) {
      val files = payloadDirectory.listFiles()
      val jsonList = mutableListOf<String>()
      files?.filter { it.name.startsWith(filePrefix) }?.forEach {
        val json = it.readText()
        // Blank files are skipped here but are still deleted below.
        if (!json.isBlank()) {
          jsonList.add(json)
        }
      }
      if (jsonList.isNotEmpty()) {
        withContext(Dispatchers.Main) {
          externalListener.invoke(jsonList)
        }
      }
      // Deletion reuses the listing taken before delivery, so a file written after that listing
      // stays for the next read.
      files?.filter { it.name.startsWith(filePrefix) }?.forEach {
        it.delete()
      }
      // the listener is called once more with null after the files are removed
      withContext(Dispatchers.Main) {
        externalListener.invoke(null)
      }
    }
  }

  suspend fun readAndSendNotificationPayloadJsonStrings(externalListener: (List<String>?) -> Unit) {
    AppLog.d(TAG, "readAndSendNotificationPayloadJsonStrings")
    readAndSendJsonStrings("evrovio-plugin-notification-payload-", externalListener)
  }

  private suspend fun storeJsonString(filePrefix: String, jsonString: String) {
    withContext(Dispatchers.IO) {
      // The name starts with the prefix the readers filter on, followed by the content hash and
      // the write time.
      val fileName = "$filePrefix-${jsonString.hashCode()}-${System.currentTimeMillis()}.json"
      val file = File(payloadDirectory, fileName)
      FileWriter(file).use {
        it.write(jsonString)
      }
    }
  }

  suspend fun storeNotificationPayloadJsonString(jsonString: String) {
    AppLog.d(TAG, "storeNotificationPayloadJsonString")
    storeJsonString("evrovio-plugin-notification-payload-", jsonString)
  }

  companion object {
    private val TAG = Companion::class.java.simpleName
  }

}
