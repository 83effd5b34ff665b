/*
 * Runs photo uploads on a dedicated handler thread. Each unuploaded photo is compressed until
 * small enough, then its bytes go to an image service on an IO coroutine. The returned file id is
 * sent in a second request, and the photo is marked uploaded and saved only when that succeeds or
 * the service reports the file already exists. A connectivity receiver registered at construction
 * re-queues all saved photos when the network changes. The thread must be started and initHandler
 * called before posting, since posts are dropped while the handler is null; dispose clears pending
 * work, the receiver and the context.
 */
package com.bd.android.shared.sphoto

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Handler
import android.os.HandlerThread
import android.text.TextUtils
import app.cloud.service.KatastifManager
import com.bd.android.shared.BDUtils
import com.bd.android.shared.BDUtils.isInternetOn
import com.bd.android.shared.BDUtils.logDebugDebug
import com.bd.android.shared.BDUtils.logDebugError
import com.bd.android.shared.BDUtils.logDebugVerbose
import com.bd.android.shared.BDUtils.logToFirebase
import com.bd.android.shared.BDUtils.reportToFirebase
import com.bd.android.shared.cloudcom.BdMelnoRex
import com.bd.android.shared.sphoto.SPhotoManager.Screen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import json.JsonPayload
import settings3.AppSettings
import settings3.EnvironmentType
import support.readBytes

internal class UploadTask(private var mAppContext : Context?) : HandlerThread("UploadTask") {

    /**
     * Guards the handler, receiver and context across init, initHandler and dispose, which may run
     * on different threads.
     */
    private val mLock = Any()
    private var mHandler : Handler? = null

    private var mRetryReceiver: RetryReceiver? = null

    init {
        synchronized(mLock) {
            if (mRetryReceiver == null) {
                mRetryReceiver = RetryReceiver(this)
                // Registered with the context given at construction; dispose unregisters it
                // through the same field before clearing the context.
                mAppContext?.registerReceiver(mRetryReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            }
        }
    }

    /**
     * Ignores broadcasts while the manager instance is absent or no internet is reported, so
     * retries happen only once the network is usable.
     */
    inner class RetryReceiver(val uploadTask: UploadTask) : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && context != null && SPhotoManager.getInstance() != null) {
                val action = intent.action
                if (action != null && action == ConnectivityManager.CONNECTIVITY_ACTION) {
                    if (!BDUtils.isInternetOn(context.applicationContext)) {
                        logDebugDebug(TAG, "Receiver : No internet, will retry later")
                        return
                    }
                    uploadTask.retryPhotoUploads()
                }
            }
        }
    }

    fun dispose() {
        synchronized(mLock) {
            // Passing null removes every pending upload message, not just one kind.
            mHandler?.removeCallbacksAndMessages(null)
                mRetryReceiver?.let {
                    mAppContext?.unregisterReceiver(it)
                    mRetryReceiver = null
                }
            mHandler = null
            mAppContext = null
        }
    }

    fun initHandler() {
        synchronized(mLock) {
            if (mHandler == null)
                // getLooper returns null until the thread is started, so this must follow start().
                mHandler = Handler(looper)
        }
    }

    /**
     * Runs on the handler thread; photos from every screen are collected first, then each is
     * posted again through postPhotoUpload, so each one becomes its own queued message.
     */
    private fun retryPhotoUploads() {
        mHandler?.post {
            SPhotoManager.getInstance()?.let { mngr ->
                if ((mngr.isEnabled(Screen.APPLOCK) || mngr.isEnabled(Screen.ANTITHEFT)) && mngr.isUploadEnabled) {
                    val list = ArrayList<SPhotoData>()
                    Screen.entries.forEach { screen -> list.addAll(mngr.getSavedPhotos(screen)) }
                    list.forEach { photo -> postPhotoUpload(photo) }
                }
            }
        }
    }

    fun postPhotoUpload(photo: SPhotoData) {
        // Nothing is queued or stored on these early returns; the photo is picked up again only by
        // a later connectivity retry.
        if (mAppContext == null)
            return
        else if (!isInternetOn(mAppContext!!)) {
            logDebugDebug(TAG, "No internet, will retry later")
            return
        }

        mHandler?.post {
            // Already uploaded photos are skipped here, which keeps the full re-queue in
            // retryPhotoUploads cheap.
            if (!photo.uploaded) {
                logDebugVerbose(TAG, "Receiver : Photo upload attempt for photo " + photo.fileName)
                // Loops until the size check passes, so it relies on compressFile shrinking the
                // file on each call.
                while (photo.isFileTooBig)
                    photo.compressFile()
                uploadPhoto(photo)
            }
        }
    }

    private fun uploadPhoto(photoData: SPhotoData) {
        val file = photoData.file

        val conSource = SPhotoSettingsManager.getSource()
        if (conSource == null) {
            reportToFirebase(buildError("connectSource is null"))
            return
        }

        // Network work leaves the handler thread, so several uploads can be in flight at once.
        CoroutineScope(Dispatchers.IO).launch {
            val uploadResult = KatastifManager.uploadImage(getSnapPhotoService(), file.readBytes(),
                file.name, connectSource = JsonPayload(conSource.toString()))
            // Any non-200 status leaves the photo unuploaded, so it is tried again on the next
            // connectivity change.
            if (uploadResult.statusCode != 200) {
                logDebugError(TAG, "Upload photo error: $uploadResult")
                reportToFirebase(buildError(uploadResult.toString()))
                return@launch
            }

            uploadResult.body?.let { response ->
                val result = JSONObject(response)
                // A duplicate is treated as success so the photo is not re-sent on every retry.
                if (photoAlreadyUploaded(result)) {
                    logDebugDebug(TAG, "Photo already uploaded. Will mark it as uploaded")
                    photoData.uploaded = true
                    SPhotoManager.getInstance().savePhotoMetadata(photoData)
                    return@launch
                }

                val katastifId = result.optString("file_uid")
                // Without an id there is nothing to report, so the photo stays unuploaded with no
                // log or report.
                if (TextUtils.isEmpty(katastifId)) {
                    return@launch
                }

                logDebugVerbose(TAG, "Photo uploaded successfully , katastif ID = $katastifId")

                val params = JSONObject().apply {
                    put("katastif_id", katastifId)
                    // Time is kept in milliseconds and sent in whole seconds, e.g. 1699 becomes 1.
                    put("timestamp", photoData.time / 1000)
                    if (photoData.appName != null) {
                        put("event_type", "app")
                        put("app_name", photoData.appName)
                    } else
                        put("event_type", "device")
                }
                val connectResponse = BdMelnoRex().request(
                    "connect/antitheft_mgmt", SEND_PIC_ACTION,
                    params, conSource)

                if (connectResponse != null && connectResponse.httpResponseCode == 200) {
                    val resultResponse = connectResponse.resultResponse
                    // Status arrives as a string; only one that parses to 0 counts as success, and
                    // a non-numeric value yields null and fails.
                    if (resultResponse != null &&
                        resultResponse.optString("status").toIntOrNull() == 0
                    ) {
                        logDebugVerbose(
                            TAG,
                            "Sending photo info to connect successful"
                        )
                        photoData.uploaded = true
                        SPhotoManager.getInstance().savePhotoMetadata(photoData)
                    } else {
                        BDUtils.logDebugError(
                            TAG,
                            "Sending photo info failed, connect error, response = " + connectResponse.plainTextResponse
                        )
                        BDUtils.reportToFirebase(buildError(connectResponse.plainTextResponse))
                    }
                } else {
                    logDebugError(TAG, "Sending photo info to connect failed, http error")
                    logToFirebase("snap_photo:send_pic:fail:http error")
                }
            }
        }
    }

    private fun getSnapPhotoService(): String {
        // Any environment other than BETA uses the production service.
        return if (AppSettings.serverEnvironment == EnvironmentType.BETA)
            UPLOAD_PHOTO_SERVICE_BETA else UPLOAD_PHOTO_SERVICE_PROD
    }

    private fun buildError(text: String): Exception {
        return Exception("snap_photo_send_pic_fail:$text")
    }

    private fun photoAlreadyUploaded(result: JSONObject): Boolean {
        val error = result.optJSONObject("error")
        if (error != null) {
            // True only when the error object carries data equal to "file_exists"; a missing error
            // or data gives false.
            return error.optString("data", "") == "file_exists"
        }
        return false
    }

    companion object {
        private val TAG = "al-sphoto-" + UploadTask::class.java.simpleName

        private const val UPLOAD_PHOTO_SERVICE_PROD = "snap-photo"
        private const val UPLOAD_PHOTO_SERVICE_BETA = "connect-beta"

        private const val SEND_PIC_ACTION = "send_pic"
    }

}
