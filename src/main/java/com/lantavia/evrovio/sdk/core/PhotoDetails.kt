package com.lantavia.evrovio.sdk.core

import java.io.File

/**
 * Data class representing details about a photo
 */
data class PhotoDetails(
    val fileName: String,
    val fileObject: File,
    val timestamp: Long,
    val packageName: String?,
    val appName: String?
)
