package com.bd.android.shared.sphoto

import android.widget.FrameLayout

/**
 * A screen that hosts the snap-photo camera (the app lock screen): it gives the frame a preview
 * can be shown in, says which screen the photo belongs to, and hears how the capture ended.
 */
interface ISPhotoContainer {
    fun getPreviewFrame(): FrameLayout

    fun getScreen(): SPhotoManager.Screen

    fun onPhotoSuccess()

    fun onPhotoCancel()
}
