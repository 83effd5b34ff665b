package com.lantavia.evrovio.util

import android.content.Context
import java.io.File
import kotlin.io.readText
import kotlin.io.use

/**
 * Returns true only if the file existed and was deleted. A missing file, a failed delete or any
 * exception gives false.
 */
internal fun deleteFile(filePath: String): Boolean {
    try {
        val file = File(filePath)
        if (file.exists()) {
            return file.delete()
        }
    } catch (e: Exception) {
        return false
    }
    return false
}

/**
 * Open an asset and return its whole content as UTF-8 text.
 * Return null if an exception occurs while attempting to read the asset
 */
internal fun openAsset(fileName: String, context: Context): String? =
    try {
        // use closes the stream even when readText throws.
        context.assets.open(fileName).bufferedReader().use { it.readText() }
    } catch (ex: Exception) {
        DebugLogger.e("$PLUGIN_TAG FileUtils", "openAsset error $ex")
        null
    }
