package com.bd.android.shared

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/** Hex digests computed with java.security.MessageDigest. */
object BDHashing {

    /** Lower-case hex MD5 of the file's content, or "" when the file cannot be read. */
    @JvmStatic
    fun file_md5(path: String?): String {
        if (path == null) return ""
        return try {
            val digest = MessageDigest.getInstance("MD5")
            FileInputStream(File(path)).use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            toHex(digest.digest(), false)
        } catch (e: Exception) {
            BDUtils.logDebugError("BDHashing", "file_md5($path) failed: $e")
            ""
        }
    }

    /**
     * Hex digest of input's UTF-8 bytes with the given algorithm ("MD5", "SHA-1", "SHA-256" ...),
     * upper-case when upperCase is true. Returns "" for an unknown algorithm.
     */
    @JvmStatic
    fun make_hash(algorithm: String, input: String?, upperCase: Boolean): String {
        return try {
            val bytes = MessageDigest.getInstance(algorithm).digest((input ?: "").toByteArray(Charsets.UTF_8))
            toHex(bytes, upperCase)
        } catch (e: Exception) {
            BDUtils.logDebugError("BDHashing", "make_hash($algorithm) failed: $e")
            ""
        }
    }

    /** A stable int for the string (the first 4 bytes of its MD5), e.g. for PendingIntent request codes. */
    @JvmStatic
    fun hash_String(input: String?): Int {
        val bytes = MessageDigest.getInstance("MD5").digest((input ?: "").toByteArray(Charsets.UTF_8))
        return ((bytes[0].toInt() and 0xFF) shl 24) or ((bytes[1].toInt() and 0xFF) shl 16) or
            ((bytes[2].toInt() and 0xFF) shl 8) or (bytes[3].toInt() and 0xFF)
    }

    private fun toHex(bytes: ByteArray, upperCase: Boolean): String {
        val format = if (upperCase) "%02X" else "%02x"
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) sb.append(String.format(format, b))
        return sb.toString()
    }
}
