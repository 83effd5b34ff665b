/*
 * Exposes one platform-channel call that copies an existing file into the shared Downloads
 * collection through MediaStore. handleMethodCall maps the method name to a SaveAction and, on
 * Android Q or later, passes the fileName and filePath arguments to saveFileToDownloads. That
 * method first inserts a MediaStore row, then streams the source file into it. It answers the
 * Flutter result exactly once, with true or an error, and removes the row again if the copy fails.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import fileaction.SaveAction
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import handler.ActivityResultListener
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DownloadsHandler : ActivityResultListener {
    companion object {
    }

    override fun handleMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
        activity: ComponentActivity,
        channel: MethodChannel?
    ): Boolean {
        // Unknown method names return false, so the channel can offer the call to another handler.
        val operation = SaveAction.fromMethodName(call.method)
            ?: return false
        when (operation) {
            SaveAction.SAVE_FILE_TO_DOWNLOADS_WITH_MEDIA_STORE -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    saveFileToDownloads(
                        activity,
                        result,
                        call.argument<Any>("fileName") as? String,
                        call.argument<Any>("filePath") as? String
                    )
                } else {
                    // Returning false reports the call as unhandled rather than answering the
                    // result, because RELATIVE_PATH and MediaStore.Downloads need API 29.
                    return false
                }
            }
        }
        return true
    }

    fun saveFileToDownloads(
        context: Context,
        result: MethodChannel.Result,
        fileName: String?,
        filePath: String?
    ) {
        // Both arguments must be non-null before anything is written; otherwise the caller gets
        // missingRequiredParams and no MediaStore row is created.
        val contentValues = if (fileName != null && filePath != null) ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        else {
            result.error(
            "missingRequiredParams",
            "fileName and filePath are required in order save file to downloads",
            null
        )
            return
        }

        val resolver = context.contentResolver
        // A failed insert is folded into a null uri, so the single catch below reports it as
        // genericError.
        val uri =
            try {
                resolver.insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues
                ) ?: throw IOException("Failed to create new MediaStore record.")
            } catch (e: IOException) {
                null
            }
        try {
            // The let block ends with result.success, which returns Unit and is never null, so the
            // elvis branch fires only when uri is null.
            uri?.let {
                resolver.openOutputStream(uri).use {
                    if (it == null)
                        throw IOException("Failed to open output stream.")
                    FileInputStream(File(filePath!!)).use { inputStream ->
                        inputStream.copyTo(it)
                    }
                }
                result.success(true)
            }
                ?: throw IOException("Failed to open output stream.")

        } catch (e: IOException) {
            // Deleting the row keeps an empty or partly written entry out of Downloads when
            // opening or copying fails.
            if (uri != null) resolver.delete(uri, null, null)
            result.error("genericError", "Failed to create new MediaStore record", null)
        }
    }

}
