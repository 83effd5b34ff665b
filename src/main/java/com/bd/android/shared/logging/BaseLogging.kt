package com.bd.android.shared.logging

import android.content.Context
import com.bd.android.shared.BDUtils
import com.bd.android.shared.cloudcom.KatastifFileUploader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import time.Clock
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * BaseLogging is a base class that provides methods to log messages to a file.
 * It handles creating the folder, creating new files if necessary, and writing to the file.
 *
 * @param folderName The name of the folder where the log files will be stored.
 * @param service The name of the service that will be used to send the logs to the cloud.
 * @param maxFileSize The maximum size of the log files.
 * @param maxFilesNumber The maximum number of log files that can be stored.
 */
open class BaseLogging(
    private val folderName: String,
    private val service: String,
    private val maxFileSize: Long = 1048576,
    val maxFilesNumber: Int = 10
) {
    private var cachedHeaderSize: Long? = null
    private var onLogsSentCallback: (() -> Unit)? = null
    private var onNewFileCreatedCallback: (() -> Unit)? = null
    var fileSendingInProgress: Boolean = false

    lateinit var logFile: File
    private lateinit var folderPath: String

    private lateinit var deviceInfo: StringBuilder
    private lateinit var modulesInfo: StringBuilder
    private lateinit var extraInfoLogger: ExtraInfoLogger

    companion object {
        protected const val DEFAULT_EXT_TAG = "Ext"

        private const val TAG = "BaseLogging"
        private const val FILE_BASE_NAME = "evrovio-logs-{number}.txt"
        private const val FILE_PREFIX = "evrovio-logs-"
        private const val FILE_EXTENSION = ".txt"
        private const val NUMBER_REGEX = "{number}"
        private const val DATE_FORMAT = "yyyy-MM-dd HH:mm:ss:SSS"
    }

    interface FileLoggingTracker {
        fun onLogsSent()
    }

    /**
     * Initializes the logging system by accesing the path and creating the necessary folders.
     *
     * @param context The application context used to access the file system.
     */
    open fun init(context: Context) {
        folderPath = context.filesDir.path
        // The most recently modified file is resumed; with no files, or no folder yet, file 0 is
        // used.
        logFile = this.getNewestFile()
        log("Log file initialized with file number: ${getFileNumber(logFile)}!")
        // Runs after the file is chosen; getNewestFile copes with a missing folder because
        // listFiles then returns null.
        createFolderIfNecessary()
    }

    fun log(message: String) {
        log(TAG, message)
    }

    fun log(tag: String, message: String) {
        BDUtils.logDebugDebug(tag, message)
    }

    /**
     * Returns the current stack trace, keeping only the SDK frames.
     */
    fun getLogTrace(): String {
        val sb = StringBuilder()
        // Keeps only frames from the SDK packages and drops getLogTrace itself.
        val filteredStackTrace = Thread.currentThread().stackTrace
            .filter { element ->
                Regex("^.*(com\\.bitdefender\\..*\\.sdk|com\\.bd\\.android).*$").containsMatchIn(element.toString()) &&
                        !element.toString().contains("getLogTrace")
            }

        for (element in filteredStackTrace) {
            sb.append("        ").append(element.toString()).append("\n")
        }
        return sb.toString()
    }

    /**
     * Returns the folder path where the log files will be stored, as well as the folder name.
     */
    private fun getFolderPath(): String {
        return "$folderPath${File.separator}$folderName"
    }

    /**
     * Creates the folder where the log files will be stored if it doesn't exist.
     */
    fun createFolderIfNecessary() {
        val dir = File(getFolderPath())
        if (dir.exists()) {
            log("Folder already exists!")
            return
        }

        val wasSuccessful: Boolean = dir.mkdirs()
        if (wasSuccessful) {
            log("Folder created successfully!")
        } else {
            log("Error occurred while creating folder!")
        }
    }

    /**
     * Returns the file with the specified number.
     * @param number The number of the file to be returned.
     */
    fun getFileByNumber(number: Int): File {
        // Example: number 3 gives evrovio-logs-3.txt in the log folder.
        return File(getFolderPath(), FILE_BASE_NAME.replace(NUMBER_REGEX, number.toString()))
    }

    /**
     * Creates a new log file if the current one exceeds the maximum size.
     */
    fun createNewFileIfNecessary() {
        createFolderIfNecessary()
        // Once the current file reaches maxFileSize, writing moves to a free or recycled number.
        if (logFile.length() >= maxFileSize) {
            logFile = getFileByNumber(getFirstNumberAvailable())
        }
        // The header is written only when the file is new, so a file resumed after init gets no
        // second header. getHeader reads lateinit fields, so setDeviceAndModulesInfo must have run
        // first.
        if (!logFile.exists()) {
            log("Creating new file with number: ${getFileNumber(logFile)}!")
            onNewFileCreatedCallback?.invoke()
            writeToFile(getHeader(), true)
        }
    }

    /**
     * Deletes the specified log file.
     * @param file The log file to be deleted.
     */
    fun deleteFile(file: File): Boolean {
        // Returns false when the file could not be deleted.
        return file.delete()
    }

    /**
     * Returns the oldest log file in the folder.
     */
    private fun getOldestFile(): File {
        return getFilesInFolder().minByOrNull { file -> file.lastModified() }
            ?: getFileByNumber(0)
    }

    /**
     * Returns the list of log files in the folder.
     */
    fun getFilesInFolder(): List<File> {
        val folder = File(getFolderPath())
        return folder.listFiles()?.toList()
            ?: listOf()
    }

    /**
     * Writes the specified message to the log file.
     * @param message The message to be written to the log file.
     * @param isHeader Whether the message is a header or not.
     */
    @Suppress("SameParameterValue")
    fun writeToFile(message: String, isHeader: Boolean = false) {
        var fos: FileOutputStream? = null

        try {
            // Opened in append mode, so existing content is kept.
            fos = FileOutputStream(logFile, true)

            // Regular messages get a timestamp prefix and a newline; the header is written as is,
            // since getHeader already ends it with a newline.
            fos.write(
                if (!isHeader) "${this.formatCurrentTime()} $message\n".toByteArray()
                else message.toByteArray()
            )
        } catch (ex: IOException) {
            log("Error occurred while writing to file! Error: ${ex.message}")
            ex.printStackTrace()
        } finally {
            fos?.close()
        }
    }

    /**
     * Returns a string containing the device and modules information.
     */
    private fun getHeader(): String {
        return "$deviceInfo\n$modulesInfo\n"
    }

    /**
     * Returns the first available number for the log file. If no number is available, it deletes the oldest file
     * and returns its number.
     */
    fun getFirstNumberAvailable(): Int {
        // Every file in the folder is parsed as a log file, so a name outside the evrovio-logs-N.txt
        // pattern makes toInt throw NumberFormatException.
        val usedNumbers = getFilesInFolder().map { getFileNumber(it) }

        // The range is inclusive, so with the default of 10 the numbers 0 through 10 are tried; -1
        // means every number is taken.
        var firstAvailable = (0..maxFilesNumber).firstOrNull { it !in usedNumbers } ?: -1

        if (firstAvailable == -1) {
            val oldestFile = getOldestFile()
            log("There are already $maxFilesNumber files! Deleting file number ${getFileNumber(oldestFile)}!")

            deleteFile(oldestFile)
            // The number comes from the name, so it stays valid after the delete, and the oldest
            // slot is reused for the new file.
            firstAvailable = getFileNumber(oldestFile)
        } else {
            log("First available number is: $firstAvailable!")
        }

        return firstAvailable
    }

    /**
     * Example: "evrovio-logs-7.txt" becomes "7" and then 7.
     */
    private fun getFileNumber(file: File): Int {
        return file.name
            .replace(FILE_PREFIX, "")
            .replace(FILE_EXTENSION, "")
            .toInt()
    }

    /**
     * Returns the newest log file in the folder.
     */
    private fun getNewestFile(): File {
        return getFilesInFolder().maxByOrNull { file -> file.lastModified() }
            ?: getFileByNumber(0)
    }

    /**
     * Sets the device and modules information to be used in the logs.
     */
    open fun setDeviceAndModulesInfo(deviceAndModulesInfo: ExtraInfoLogger) {
        deviceInfo = deviceAndModulesInfo.deviceInfo
        modulesInfo = deviceAndModulesInfo.modulesInfo

        extraInfoLogger = deviceAndModulesInfo

        // Caching the header's byte length lets containsOnlyHeader compare it with the file
        // length; both use the default UTF-8 encoding of toByteArray.
        setHeaderSize(getHeader().toByteArray().size.toLong())

        log("Device and Modules info set!")
    }

    /**
     * Sends all the log files to the cloud.
     */
    fun sendAllFilesToCloud(isStop: Boolean, isErrorLogger: Boolean = false) {
        CoroutineScope(Dispatchers.IO).launch {
            // Stays true until the upload returns or there is nothing to send. The upload reads
            // extraInfoLogger, so setDeviceAndModulesInfo must have run before any files are sent.
            fileSendingInProgress = true

            val filesToSend = getFilesInFolder()
                .filter { file ->
                    isStop || file != logFile
                }
                .mapNotNull { file ->
                    when {
                        !file.exists() -> {

                            return@mapNotNull null
                        }
                        containsOnlyHeader(file) -> {
                            // Files holding only the header are deleted instead of uploaded.
                            file.delete()
                            return@mapNotNull null
                        }
                        else -> {
                            file
                        }
                    }
                }

            if (filesToSend.isEmpty()) {
                log("No log files to send!")
                fileSendingInProgress = false
                return@launch
            }

            KatastifFileUploader.uploadAll(
                service,
                JSONObject().apply {
                    // Missing values are sent as the string "null", not as JSON null.
                    put("partner", extraInfoLogger.partner ?: "null")
                    put("appid", extraInfoLogger.appId ?: "null")
                    put("platform", extraInfoLogger.platform ?: "null")
                    put("sdkversion", extraInfoLogger.evrovioSDKVersion ?: "null")
                    // Error logs carry anon_id; other logs carry connectdeviceid instead.
                    if (isErrorLogger) {
                        put("anon_id", extraInfoLogger.anonId ?: "null")
                    } else {
                        put("connectdeviceid", extraInfoLogger.connectDeviceId ?: "null")
                    }
                },
                filesToSend
            )

            onLogsSentCallback?.invoke()
            fileSendingInProgress = false
        }
    }

    /**
     * Returns a boolean indicating whether the specified file contains only the header.
     */
    fun containsOnlyHeader(file: File): Boolean {
        if (!file.exists()) return false

        // Until setDeviceAndModulesInfo runs the header size is 0, so only empty files count as
        // header-only.
        return file.length() == getHeaderSize()
    }

    /**
     * Returns the size of the header in bytes.
     */
    private fun getHeaderSize(): Long {
        return cachedHeaderSize ?: 0
    }

    /**
     * Sets the size of the header in bytes.
     * @param size The size of the header in bytes.
     */
    private fun setHeaderSize(size: Long) {
        cachedHeaderSize = size
    }

    private fun formatCurrentTime(): String {
        // A new formatter per call, since SimpleDateFormat is not thread-safe.
        return SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).format(Date(Clock.currentTimeMillis()))
    }

    /**
     * Allows to set a callback that will be called when the logs are sent to the cloud.
     * @param callback The callback to be called when the logs are sent to the cloud.
     */
    fun setOnLogsSentCallback(callback: () -> Unit) {
        this.onLogsSentCallback = callback
    }

    fun clearOnLogsSentCallback() {
        onLogsSentCallback = null
    }

    /**
     * Allows to set a callback that will be called when a new log file is created.
     * @param callback The callback to be called when a new log file is created.
     */
    fun setOnNewLogFileCreatedCallback(callback: () -> Unit) {
        this.onNewFileCreatedCallback = callback
    }

    /**
     * Clears the callback that was set to be called when a new log file is created.
     */
    fun clearOnNewLogFileCreatedCallback() {
        onNewFileCreatedCallback = null
    }
}
