/*
 * Scans an app that was just installed or updated and broadcasts the progress and the result
 * inside this app. doWork checks that on-install scanning is enabled, records the start time for
 * the package, and hands the scan to the scanner with an InstallScanResponse. It returns success
 * at once, without waiting for the scan. The callbacks then call the two sendBroadcast overloads,
 * which also log to the scanner's crash reporter. The result broadcast takes the recorded start
 * time back out to report how long the scan took.
 */
package com.lantavia.scanner

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.bd.android.shared.BDUtils

@Suppress("Deprecation")
class BDScanOnInstallWorker(val context: Context, workerParams: WorkerParameters)
    : CoroutineWorker(context, workerParams) {

    private val tag: String = BDScanOnInstallWorker::class.java.simpleName
    /**
     * Maps a package name to the elapsedRealtime at which its scan started. It is locked on itself
     * because doWork and the result callback both use it.
     */
    private val installedApps: MutableMap<String, Long> = HashMap()

    /**
     * isUpdated carries the replacing flag from the input data into the result broadcast.
     */
    inner class InstallScanResponse(val isUpdated: Boolean): IResponseScan {
        override fun ResponseScanFinished(resultScan: ArrayList<ResultInfo>) {
            sendBroadcast(resultScan, isUpdated)
            BackgroundScans.notifyListeners(resultScan)
        }

        override fun ResponseScanInProgress(actionType: Int, packageAnalyzed: String?, progress: Int) {
            sendBroadcast(actionType, packageAnalyzed, progress)
        }
    }

    /**
     * Synchronized on the worker, so this overload and the result broadcast never build or send
     * their intents at the same time.
     */
    @Synchronized private fun sendBroadcast(progressType: Int, packageName: String?, progress: Int) {
        val intent =  Intent("com.lantavia.scanner.ON_INSTALL_SCAN_PROGRESS")
        intent.setPackage(
                context.packageName)


        intent.putExtra("PROGRESS_TYPE", progressType)
        intent.putExtra("PACKAGE_ANALYZED",packageName)
        intent.putExtra("PROGRESS", progress)
        // Logs a compact type/package/progress string through the scanner's crash reporter before
        // broadcasting.
        BDUtils.logToFirebase(Scanner.getInstance().crashReporter,
                "BDScanOnInstallService.$progressType/$packageName/$progress")
        context.sendBroadcast(intent)
    }

    @Synchronized private fun sendBroadcast(lastResults: ArrayList<ResultInfo>, isUpdated: Boolean) {
        val intent = Intent("com.lantavia.scanner.ON_INSTALL_SCAN_RESULT")
        intent.setPackage(context.packageName)

        synchronized(installedApps) {
            // The first result's package picks the start time. The entry is removed, so DURATION
            // is sent once. Example: start 10000, result at 13500 gives 3500 ms. An empty result
            // has no package and sends no DURATION.
            val firstPackage = lastResults.firstOrNull()?.sPackage
            if (firstPackage != null && installedApps.containsKey(firstPackage)) {
                val installTime = installedApps.remove(firstPackage)
                if (installTime != null) {
                    intent.putExtra("DURATION", SystemClock.elapsedRealtime() - installTime)
                }
            }
        }
        intent.putExtra("RESULT_LIST", lastResults)
        // Tells receivers whether the scan was for an update of an app that was already installed.
        intent.putExtra(Intent.EXTRA_REPLACING, isUpdated)
        BDUtils.logToFirebase(Scanner.getInstance().crashReporter,
                "BDScanOnInstallService.listSize=${lastResults.size}/$isUpdated")
        context.sendBroadcast(intent)
    }

    override suspend fun doWork(): Result {

        BDUtils.logDebugDebug(tag, "doWork started")
        val packageName = inputData.getString("packageName")
        if (packageName == null) {
            return Result.failure()
        } else {
            Scanner.initialize(context)
            val instance = Scanner.getInstance()
            // When on-install scanning is off, nothing is scanned and the work fails.
            if (instance.GetOnInstallScanStatus()) {
                synchronized(installedApps) {
                    // The start time is stored before the scan starts, so the result callback can
                    // find it.
                    installedApps[packageName] = SystemClock.elapsedRealtime()
                }

                // A missing replacing flag counts as a fresh install.
                instance.ScanInstalledPackage(packageName,
                        InstallScanResponse(inputData.getBoolean(Intent.EXTRA_REPLACING, false)))
                // Success only means the scan was started; the results arrive later through the
                // callbacks.
                return Result.success()
            } else {
                return Result.failure()
            }
        }
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {

        val notification : Notification =
        Utils.getPermanentNotificationBuilder(context).build()

        // Same fallback as the download worker: the configured id and notification, else 9999 and
        // the permanent notification.
        return ForegroundInfo((NotificationConfig.id ?: 9999), (NotificationConfig.notif
                ?: notification))
    }
}
