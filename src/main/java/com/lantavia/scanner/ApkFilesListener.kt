/*
 * Watches for APK files and, while on-download scanning is enabled, passes each qualifying file
 * event to the shared scan cache as an add operation. The companion holds one listener instance.
 * Registering skips any process whose name ends in ":scanner" and any second call, then starts
 * FileMonitor with the listener and records the current storage permission state on Scanner.
 * refreshApkFileListener compares against that recorded state and restarts the watchers once
 * permission is granted, and unregistering clears the instance so a later registration can create
 * a new one.
 */
package com.lantavia.scanner

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Process
import android.text.TextUtils
import com.bd.android.shared.BDUtils
import file.monitor.FileEventListener
import file.monitor.FileMonitor
import file.monitor.FileSystemEvent
import java.lang.ref.WeakReference

class ApkFilesListener(context: Context) : FileEventListener {
    /**
     * Held weakly so the listener kept by the companion does not keep the context alive; once it
     * is cleared, onFileSystemEvent drops events.
     */
    private val context: WeakReference<Context>

    init {
        this.context = WeakReference(context)
    }

    companion object {
        private val tag: String = ApkFilesListener::class.java.simpleName
        const val APK_FILE_EXTENSION = ".apk"
        /**
         * Non-null means a listener is already registered with FileMonitor, so
         * registerApkFilesListener returns early.
         */
        private var apkFilesListenerInstance: ApkFilesListener? = null

        /**
         * Finds this process in the running-process list by pid and checks whether its name ends
         * with ":scanner", ignoring case; returns false when the service or list is unavailable or
         * no entry matches.
         */
        private fun isScannerProcess(context: Context): Boolean {
            val myPid = Process.myPid()
            val activityManager =
                context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
                    ?: return false

            if (activityManager.runningAppProcesses == null || activityManager.runningAppProcesses.isEmpty()) {
                return false
            }

            for (processInfo in activityManager.runningAppProcesses) {
                if (processInfo.pid == myPid) {
                    val processName = processInfo.processName
                    if (!TextUtils.isEmpty(processName)
                        && (processName.endsWith(":scanner", true))
                    ) {
                        return true
                    }
                }
            }
            return false
        }

        fun registerApkFilesListener(context: Context) {
            // do not register listener if already registered or if current process is Scanner process
            if (isScannerProcess(context)) {
                return
            }
            if (apkFilesListenerInstance != null) {
                return
            }
            // Stored before monitoring starts, so the logged event types come from the same object
            // FileMonitor received.
            apkFilesListenerInstance = ApkFilesListener(context)

            FileMonitor.startMonitoring(apkFilesListenerInstance!!, context)
            BDUtils.logDebugDebug(tag, "Monitored event types: " + apkFilesListenerInstance!!.getMonitoredEventTypes());
            //save current permission state...         
            with(Scanner.getInstance()) {
                storagePermissionLastState = hasStoragePermission()
            }
        }

        fun refreshApkFileListener() {
            // Does nothing on Android R and later, and reads Scanner only after isInitialized
            // reports true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || !Scanner.isInitialized())
                return

            with(Scanner.getInstance()) {
                // Only a change from false to true restarts watchers; while the stored state is
                // true, nothing happens whatever the current permission is.
                if (!storagePermissionLastState && hasStoragePermission()) {
                    //update had happen... storage permission becomes available
                    storagePermissionLastState = true
                    //update directories
                    FileMonitor.restartWatchers()
                    BDUtils.logDebugDebug(tag, "ApkFileListener refreshed")
                }
            }
        }

        fun unregisterApkFilesListener() {
            if (apkFilesListenerInstance != null) {
                FileMonitor.unregisterListener(apkFilesListenerInstance)
            }
            // Cleared unconditionally so the next register call builds and registers a fresh
            // listener.
            apkFilesListenerInstance = null
        }
    }

    /**
     * Builds a new mutable list holding only ".apk" on every call.
     */
    override fun getMonitoredFileExtensions(): MutableCollection<String> {
        val collection = ArrayList<String>()
        collection.add(APK_FILE_EXTENSION)
        return collection
    }

    override fun onFileSystemEvent(systemEvent: FileSystemEvent?) {
        BDUtils.logDebugDebug(tag, "Received system event: $systemEvent")
        // While on-download scanning is off, events are only logged.
        if (Scanner.getInstance().onDownloadScanStatus) {
            systemEvent?.path?.let {
                // Only event types listed in eventsToBeScanned and non-temporary paths reach the
                // cache; for example, a file named ".pending-42-app.apk" is skipped.
                if (!isTemporaryFile(it) && eventsToBeScanned.contains(systemEvent.eventType)) {
                    context.get()?.let { context ->
                        handleCacheOperation(
                            context = context,
                            filePath = systemEvent.path!!,
                            CacheOperation.ADD_ELEMENT
                        )
                    }
                }
            }
        }
    }

    /**
     * Any file name containing ".pending-" counts as temporary.
     */
    private fun isTemporaryFile(filePath: String): Boolean {
        val fileName: String = getFileNameFromPath(filePath)
        return fileName.contains(".pending-")
    }
}
