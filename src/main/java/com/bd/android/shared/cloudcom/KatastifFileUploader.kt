/*
 * Uploads files through an RPC to method add of katastif/manager, sending the file's uppercase
 * MD5, size, service and metadata. If the server answers 200 with a non-empty uri, the file itself
 * is then sent to that URL. The batch path uploads each file in turn and deletes a file locally
 * when the status is ok or the server reports that it already exists. A connect source stored
 * beforehand is used whenever a call does not pass its own.
 */
package com.bd.android.shared.cloudcom

import com.bd.android.shared.BDHashing
import com.bd.android.shared.BDUtils

import java.io.File
import java.net.HttpURLConnection
import java.util.Locale

import org.json.JSONObject

object KatastifFileUploader {
    private const val TAG = "KatastifFileUploader"
    private const val SERVICE_KATASTIF_MANAGER = "katastif/manager"
    private const val METHOD_ADD = "add"
    private const val KEY_MD5 = "md5"
    private const val KEY_FILE_SIZE = "file_size"
    private const val KEY_SERVICE = "service"
    private const val KEY_FILE_NAME = "file_name"
    private const val KEY_CONTENT_TYPE = "content_type"
    private const val VALUE_APPLICATION_OCTET_STREAM = "application/octet-stream"
    private const val KEY_METADATA = "metadata"
    private const val KEY_DATA = "data"
    private const val VALUE_FILE_EXISTS = "file_exists"
    private const val KEY_STATUS = "status"
    private const val VALUE_OK = "ok"
    private const val KEY_URI = "uri"
    /**
     * Must be set through setConnectSource before any upload that omits connectSource, or reading
     * this lateinit property throws.
     */
    private lateinit var connectSource: JSONObject

    // RPC with katastif/manager.add
    fun upload(service: String, file: File): BdMelnoRexResponse {
        return upload(service, null, file)
    }

    fun uploadAll(service: String, metadata: JSONObject?, files: List<File>) {
        for (i in files)
            handleUploadResponse(upload(service, metadata, i), i)
    }

    /**
     * Deletes the file only on HTTP 200 with status ok, or when the error data is file_exists;
     * every other outcome only logs and keeps the file, and the batch loop continues.
     */
    private fun handleUploadResponse(response: BdMelnoRexResponse, file: File) {
        if (response.httpResponseCode != HttpURLConnection.HTTP_OK) {
            BDUtils.logDebugDebug(TAG, "Error uploading file: ${file.name}")
        } else {
            if (response.jsonRpcResponse?.optString(KEY_STATUS) == VALUE_OK) {
                BDUtils.logDebugDebug(TAG, "File uploaded: ${file.name}, deleting it from local storage")
                file.delete()
            } else if (response.errorResponse?.optString(KEY_DATA) == VALUE_FILE_EXISTS) {
                BDUtils.logDebugDebug(TAG, "File already exists: ${file.name}. Deleting it.")
                file.delete()
            } else {
                BDUtils.logDebugDebug(TAG, "Error uploading the file ${file.name}")
            }
        }
    }

    fun setConnectSource(connectSource: JSONObject) {
        this.connectSource = connectSource
    }

    private fun generateParamsRequestBody(service: String, file: File, metadata: JSONObject?): JSONObject {
        // Copies the caller's metadata through a string round trip, so adding content_type and
        // file_name does not alter the caller's object.
        val partialMetadata = if (metadata != null) JSONObject(metadata.toString()) else JSONObject()
        partialMetadata.put(KEY_CONTENT_TYPE, VALUE_APPLICATION_OCTET_STREAM)
        partialMetadata.put(KEY_FILE_NAME, file.name)
        val params = JSONObject()
        params.put(KEY_MD5, BDHashing.file_md5(file.absolutePath).uppercase(Locale.ROOT))
        params.put(KEY_FILE_SIZE, file.length())
        params.put(KEY_SERVICE, service)
        params.put(KEY_METADATA, partialMetadata)

        return params
    }

    fun upload(
        service: String,
        metadata: JSONObject?,
        file: File,
        connectSource: JSONObject? = null
    ): BdMelnoRexResponse {
        val bdcc = BdMelnoRex()
        val params = generateParamsRequestBody(service, file, metadata)
        // An explicit connectSource overrides the one stored by setConnectSource.
        val sourceToUse = connectSource ?: this.connectSource
        val response = bdcc.request(SERVICE_KATASTIF_MANAGER, METHOD_ADD, params, sourceToUse)
            ?: return BdMelnoRexResponse(-107, "Response is null")

        if (response.httpResponseCode == HttpURLConnection.HTTP_OK) {
            // A 200 reply with a non-empty uri leads to a second request that sends the file to
            // that uri, and that second response is returned instead.
            response.resultResponse?.let { result ->
                val uri = result.optString(KEY_URI)
                if (uri!!.isNotEmpty())
                // Use the URI that is returned in 'uri' variable
                    return bdcc.requestToNonDefaultUrl(uri, file)
            }
        }

        return response
    }

}
