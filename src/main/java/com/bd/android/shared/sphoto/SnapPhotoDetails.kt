/*
 * Immutable record of one snap photo's file, time and app.
 */
package com.bd.android.shared.sphoto

import java.io.File

data class SnapPhotoDetails(val fileName: String, val fileObject: File, val timestamp: Long, val packageName: String?, val appName: String?)
