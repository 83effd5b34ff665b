package com.bd.android.shared.sphoto

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream

/**
 * One saved snap photo, kept (through Gson) in the photo list of its screen. The file is stored
 * by path, so only plain values are serialized.
 */
class SPhotoData(
    var fileName: String?,
    /** When the photo was taken, in milliseconds. */
    var time: Long,
    /** The locked app's name for app lock photos; null for device (anti-theft) photos. */
    var appName: String?,
    var packageName: String?,
    var showNotification: Boolean,
    var uploaded: Boolean,
    var filePath: String?,
) {
    val file: File
        get() = File(filePath ?: "")

    /** Set when the file cannot be decoded, so the upload stops trying to shrink it. */
    @Transient
    private var compressFailed = false

    val isFileTooBig: Boolean
        get() = !compressFailed && file.length() > MAX_FILE_SIZE

    /**
     * Re-encodes the photo at half its width and height, as JPEG, over the same file. Each call
     * shrinks it further.
     */
    fun compressFile() {
        val options = BitmapFactory.Options().apply { inSampleSize = 2 }
        val bitmap = BitmapFactory.decodeFile(file.path, options)
        if (bitmap == null) {
            compressFailed = true
            return
        }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
        bitmap.recycle()
    }

    private companion object {
        const val MAX_FILE_SIZE = 1024L * 1024L
        const val JPEG_QUALITY = 80
    }
}
