/*
 * Decodes a Base64 string into a Bitmap. It returns null for null or blank input, for invalid
 * Base64, and when BitmapFactory cannot decode the bytes.
 */
package com.lantavia.evrovio.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

internal fun base64ImageStringToBitmap(base64ImageString: String?): Bitmap? {
    if (base64ImageString.isNullOrBlank()) return null
    return try {
        Base64.decode(base64ImageString, Base64.DEFAULT).let { imageStr ->
            BitmapFactory.decodeByteArray(imageStr, 0, imageStr.size)
        }
    } catch (e: Exception) {
        return null
    }
}
