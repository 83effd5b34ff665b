/*
 * Registers a file with the katastif/manager add call, then sends its bytes to the URI that call
 * returns. The add request carries the service, an uppercase hex MD5 of the bytes, their size and
 * the caller's metadata; for images that metadata is a content type and file name.
 * handleAddResponse returns the add response unchanged on a non-200 status, a body that is not a
 * JSON object, or an empty uri; otherwise the upload's response is returned. A null reply from
 * request becomes an error with code -107.
 */
package app.cloud.service

import json.JsonPayload
import json.JsonPayloadUtils
import logging.SdkLog
import api.ApiResponse
import api.ErrorInfo
import okio.HashingSink
import okio.blackholeSink
import okio.buffer
import java.util.Locale

object KatastifManager {
    /**
     * Built on first use, then shared by every upload through this object.
     */
    val api by lazy { createApiClient() }

    private fun createApiClient(): SharedMelnoRex = SharedMelnoRex()

    fun buildMetadata(service: String, image: ByteArray, metadata: JsonPayload): JsonPayload {
        val md5 = md5Hex(image)
        val metaFileData = JsonPayload()
        metaFileData.putObject("metadata", metadata)
        metaFileData.putString("service", service)
        metaFileData.putString("md5", md5)
        metaFileData.putInt("file_size", image.size)
        return metaFileData
    }

    fun buildContentInfo(imageName: String?): JsonPayload {
        val contentInfo = JsonPayload()
        contentInfo.putString("content_type", "image/png")
        // A null name falls back to a fixed default file name.
        contentInfo.putString("file_name", imageName ?: "android_photo_filename.jpeg")
        return contentInfo
    }

    fun md5Hex(byteArray: ByteArray): String {
        val md5: HashingSink = HashingSink.md5(blackholeSink())
        // Closing the buffer flushes the bytes into the hashing sink, which must happen before the
        // hash is read; the blackhole sink discards the data, so only the digest is kept.
        md5.buffer().use { it.write(byteArray) }
        return md5.hash.hex().uppercase(Locale.ROOT)
    }

    // The add call answers with an upload URI; the bytes are then sent there
    suspend fun handleAddResponse(response: ApiResponse, imageByteArray: ByteArray): ApiResponse {
        if (response.statusCode != 200) {
            SdkLog.error("KatastifManager") { "Error uploading image, code ${response.statusCode}" }
            return response
        }
        val body = response.body
        if (body == null || !JsonPayloadUtils.isJsonObject(body)) {
            return response
        }
        val payload = JsonPayload(body)
        val uri = payload.safeGetString("uri")
        // An empty uri means there is nothing to upload, so the add response is the result.
        if (uri.isNotEmpty()) {
            SdkLog.info("KatastifManager") { "Uploading image to $uri" }
            return api.uploadImage(imageByteArray, uri, payload.safeGetString("id"))
        } else {
            return response
        }
    }

    suspend fun uploadFile(service: String, file: ByteArray, connectSource: JsonPayload?, metadata: JsonPayload): ApiResponse {
        val metaFileData = buildMetadata(service, file, metadata)
        val response = api.request("katastif/manager", "add", metaFileData, connectSource)
            ?: ApiResponse(error = ErrorInfo(-107, "Response is null"))
        return handleAddResponse(response, file)
    }

    suspend fun uploadImage(service: String, image: ByteArray, imageName: String?, connectSource: JsonPayload?): ApiResponse {
        val contentInfo = buildContentInfo(imageName)
        val metaFileData = buildMetadata(service, image, contentInfo)
        val response = api.request("katastif/manager", "add", metaFileData, connectSource)
            ?: ApiResponse(error = ErrorInfo(-107, "Response is null"))
        return handleAddResponse(response, image)
    }
}
