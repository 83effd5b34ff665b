/*
 * Path-string helpers: one returns the text after the last slash, or empty when there is none; the
 * other returns the file's byte length.
 */
package com.lantavia.scanner

import java.io.File

fun getFileNameFromPath(filePath: String): String {
    var fileName = ""
    val lastSlash = filePath.lastIndexOf("/")
    if (-1 != lastSlash) {
        fileName = filePath.substring(lastSlash + 1)
    }
    return fileName
}

fun getFileSizeForPath(pathName: String): Long {
    val file = File(pathName)
    return file.length()
}
