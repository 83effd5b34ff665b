package com.bd.android.shared.sphoto

import android.content.Context
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner

/**
 * Camera binding for the snap photo taken from a lock screen. The CameraX in this build has no
 * cameras to bind (no frames reach the preview and ImageCapture takes nothing), so the photo is
 * taken through [SPhotoManager]'s own camera capture instead.
 */
object CameraXUtils {

    /**
     * Takes the snap photo for the lock screen of [appPackage] (the device screen when it is
     * null), with the front camera when [frontCamera] is set.
     */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun bindCameraUseCases(
        lifecycleOwner: LifecycleOwner,
        cameraProvider: ProcessCameraProvider?,
        surfaceProvider: Preview.SurfaceProvider,
        photoManager: SPhotoManager,
        imageCapture: ImageCapture?,
        frontCamera: Boolean,
        appPackage: String?,
        rotation: Int,
        context: Context,
    ) {
        val screen = if (appPackage != null) SPhotoManager.Screen.APPLOCK else SPhotoManager.Screen.ANTITHEFT
        photoManager.takePhoto(screen, appPackage, frontCamera)
    }
}
