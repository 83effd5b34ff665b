/*
 * Works through the packages queued in the Katastif database and uploads each reachable file to
 * the "apk-reaper" service through KatastifManager. startUpload runs uploadTask on an IO
 * coroutine. uploadTask resolves each entry to a file path, checks access, size, network and
 * charging, and then uses generateParamsRequestBody to build the md5, size and metadata sent with
 * the bytes. An entry leaves the database when its file can't be read, when the upload succeeds,
 * or when the server answers file_exists; otherwise it stays queued for a later run.
 */
package com.lantavia.scanner

import android.Manifest
import android.content.Context
import android.text.TextUtils
import api.ApiResponse
import app.cloud.service.KatastifManager
import com.bd.android.shared.BDHashing
import com.bd.android.shared.BDUtils
import com.lantavia.scanner.katastif.DBKatastifAdapter
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import json.JsonPayload

class UploadTask(
    private val context: Context,
    private val dbHandler: DBKatastifAdapter,
    private val connectSource: JSONObject?
) {

    companion object {
        private const val TAG = "KatastifUploadTask"
    }

    /**
     * The copy made through the string form keeps the caller's per-entry bundle_id object free of
     * the added content_type and file_name keys. A null metaObj gives metadata with only those two
     * keys.
     */
    private fun generateParamsRequestBody(file: File, metaObj: JSONObject?): JSONObject {
        val meta: JSONObject =
            if (metaObj != null) JSONObject(metaObj.toString()) else JSONObject()
        meta.put("content_type", "application/octet-stream")
        meta.put("file_name", file.name)

        val paramsRequestBody = JSONObject()
        // Hashes the whole file from disk and uppercases the digest string before sending it.
        paramsRequestBody.put("md5", BDHashing.file_md5(file.absolutePath).uppercase())
        paramsRequestBody.put("file_size", file.length())
        paramsRequestBody.put("service", "apk-reaper")
        paramsRequestBody.put("metadata", meta)
        return paramsRequestBody
    }

    private suspend fun uploadTask() {

        BDUtils.logDebugVerbose(TAG, "<<<< UploadTask doInBackground ENTERED>>>>")

        val list = dbHandler.getAllPackages()
        if (null != list) BDUtils.logDebugVerbose(
            TAG,
            "<<<< UploadTask list size ${list.size} >>>>"
        )

        if (!list.isNullOrEmpty()) {
            for (upload in list) {
                // File entries need storage permission. Without it, a permission-denied event is
                // broadcast once per such entry, and the entry stays queued.
                if (upload.isFile == 1
                    && !Utils.hasStoragePermission(context)
                ) {
                    BDUtils.Permissions.broadcastEvent(
                        context,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        false,
                        null
                    )
                } else {
                    val bundleIdJson = JSONObject()
                    val file_path_or_name: String?
                    var pkgName: String?
                    var file: File

                    // bundle_id is added only when it is non-empty, so the metadata can lack it
                    // entirely.
                    if (!TextUtils.isEmpty(upload.bundleId)) {
                        try {
                            bundleIdJson.put("bundle_id", upload.bundleId)
                        } catch (ignore: JSONException) {
                        }
                    }

                    file_path_or_name = upload.pkgname
                    // For package entries (isFile 0), a pkgname without a slash is resolved to its
                    // APK path, and one with a slash is used as the path itself; pkgname must be
                    // non-null here or !! throws. Any other isFile value uses pkgname directly as
                    // the path.
                    if (upload.isFile == 0) pkgName =
                        if (!file_path_or_name!!.contains("/")) Utils.getApkPathFromPackageName(
                            context,
                            upload.pkgname
                        ) else file_path_or_name
                    else pkgName = file_path_or_name

                    // When no path is resolved, the entry stays queued and nothing is uploaded.
                    if (null != pkgName) {

                        file = File(pkgName)
                        if (!file.exists() || !file.canRead()) { // file does not exist on device delete from db
                            dbHandler.deletePackage(upload.pkgname)
                            BDUtils.logDebugDebug(
                                TAG,
                                "UploadTask delete from DB - cannot access file: " + "ISFILE = " + upload.isFile + " PKG NAME: " + upload.pkgname
                            )
                        } else {
                            // 104857600 bytes = 100 MB upload limit
                            val diff: Long = 104857600L - file.length()
                            // A negative delta means the file is over the limit; it is not
                            // sent and stays queued. A 110000000-byte file gives -5142400.
                            BDUtils.logDebugDebug(
                                TAG,
                                "++++UploadTask file upload : size delta: " + diff + " ISFILE = " + upload.isFile + " PKG NAME: " + upload.pkgname
                            )
                            if (diff < 0) continue
                            // Without an unmetered network and a charged battery, the loop breaks
                            // rather than continues, so this entry and every later one wait for
                            // the next run.
                            if (Utils.isNetworkNotMetered(context) && Utils.isBatteryCharged(
                                    context
                                )
                            ) {

                                val paramsReqBody: JSONObject =
                                    generateParamsRequestBody(
                                        file,
                                        bundleIdJson
                                    )
                                val connectSourceObj: JsonPayload? =
                                    if (connectSource != null) JsonPayload(connectSource.toString()) else null
                                // readBytes loads the whole file into memory, at most 100 MB after
                                // the check above, and the call runs on the IO dispatcher.
                                val response: ApiResponse = withContext(Dispatchers.IO) {
                                    KatastifManager.uploadFile(
                                        "apk-reaper",
                                        file.readBytes(),
                                        connectSourceObj,
                                        JsonPayload(paramsReqBody.toString())
                                    )
                                }
                                // Any response code other than 200 keeps the entry queued.
                                if (response.code == 200) {
                                    // A 200 answer with an error object removes the entry only for
                                    // file_exists; other error codes leave it queued.
                                    if (response.error != null) {
                                        val errorCode: String? = response.error?.code?.toString()
                                        if ("file_exists" == errorCode) { //file was already uploaded and found, delete from local database
                                            dbHandler.deletePackage(upload.pkgname)
                                            BDUtils.logDebugDebug(
                                                TAG,
                                                "UploadTask file already EXISTS: ISFILE = " + upload.isFile + " PKG NAME: " + upload.pkgname
                                            )
                                        }
                                    } else {
                                        dbHandler.deletePackage(upload.pkgname)
                                        BDUtils.logDebugVerbose(
                                            TAG,
                                            "UploadTask file upload COMPLETED: ISFILE = " + upload.isFile + " PKG NAME: " + upload.pkgname
                                        )
                                    }
                                }

                            } else break
                        }
                    }
                }
            } // for loop
        }

        // The count still includes entries skipped for permission, size, path, network or battery,
        // and those whose uploads failed.
        BDUtils.logDebugVerbose(
            "KatastifUploadTask",
            " <<< UPLOAD TASK FINISHED LOCAL DATABASE REMAINING: " + dbHandler.countPackages() + " >>>"
        )
    }

    /**
     * Each call creates a new IO scope and returns at once. The job is not kept, so callers can't
     * await or cancel it.
     */
    fun startUpload() {
        CoroutineScope(Dispatchers.IO).launch {
            uploadTask()
        }
    }
}
