/*
 * Converts between Bitmap, raw image bytes and Base64 text through extension functions, which
 * callers can use only with this object's members in scope. Bitmap.encode writes lossless PNG and
 * then Base64, and String.decode reverses that; both decode paths return null when BitmapFactory
 * cannot decode the bytes.
 */
package com.lantavia.evrovio.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.UnsupportedEncodingException

internal object BitmapToStringConverter {
    fun ByteArray.decode(): Bitmap? {
        return BitmapFactory.decodeByteArray(this, 0, this.size)
    }

    fun Bitmap.encode(): String? {
        val byteArrayOutputStream = ByteArrayOutputStream()
        this.compress(
            Bitmap.CompressFormat.PNG, 100,
            byteArrayOutputStream
        )
        return try {
            Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT)
        } catch (e: UnsupportedEncodingException) {
            null
        }
    }

    fun String.decode(): Bitmap? {
        return if (this.isNotBlank()) {
            // Drops everything up to the first comma, such as a data URI prefix
            val base64Image = this.substring(this.indexOf(",") + 1)
            val decodedString =
                Base64.decode(base64Image, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
        } else {
            null
        }
    }
}
