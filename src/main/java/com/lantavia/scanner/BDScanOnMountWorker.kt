/*
 * Runs a storage scan as a WorkManager coroutine worker and passes its progress and results back
 * to the app through broadcasts. The companion's startDelayedOnMountScan enqueues a tagged
 * one-time request unless a tagged worker is already running or enqueued, and waits longer if the
 * device booted recently. doWork starts the scan only when the on-mount scan status is enabled. It
 * then waits on a latch that ScanResponseHandler releases when the scan finishes. Finished results
 * go out as chunked broadcasts and to BackgroundScans listeners, and cleanup stops the scan.
 */
package com.lantavia.scanner

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkerParameters
import com.bd.android.shared.BDUtils
import com.bd.android.shared.getSafeWMInstance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import time.Clock
import java.util.ArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Worker that runs the on mount storage scan in the background and broadcasts its progress and results.
 */
class BDScanOnMountWorker(private val context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    /**
     * Set in doWork. The inner handler reads countDownLatch, and cleanup needs both scanner and
     * scanResponse to be non-null.
     */
    private var scanner: Scanner? = null
    private var scanResponse: ScanResponseHandler? = null
    private var countDownLatch: CountDownLatch? = null
    /**
     * Elapsed-realtime timestamp taken when the scan starts; the result broadcast's DURATION is
     * measured from it.
     */
    private var startTime: Long = 0

    /**
     * Stops the scan with the handler that started it, then clears scanResponse so that a repeated
     * call does nothing.
     */
    private fun cleanup() {
        scanner?.let { s ->
            scanResponse?.let {
                s.StopScan(it)
                scanResponse = null
            }
        }
    }

    /**
     * Falls back to id 9999 and the permanent notification when NotificationConfig has no values.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val permNotification = Utils.getPermanentNotificationBuilder(context).build()
        return ForegroundInfo(
            NotificationConfig.id ?: 9999,
            NotificationConfig.notif ?: permNotification
        )
    }

    /**
     * Send broadcast with the scan progress
     *
     * @param progressType progress type
     * @param packageName package name of the app currently in progress or null
     * @param progress progress value
     */
    @Synchronized
    private fun sendBroadcast(
        progressType: Int,
        packageName: String?,
        progress: Int
    ) {
        val intent = Intent("com.lantavia.scanner.ON_MOUNT_SCAN_PROGRESS")
        // Limits delivery to receivers inside this app's own package.
        intent.setPackage(context.packageName)
        intent.putExtra("PROGRESS_TYPE", progressType)
        intent.putExtra("PACKAGE_ANALYZED", packageName)
        intent.putExtra("PROGRESS", progress)

        BDUtils.logToFirebase(Scanner.getInstance().getCrashReporter(), "BDScanOnMountService.$progressType$packageName$progress")

        context.sendBroadcast(intent)
    }

    /**
     * Send broadcast with the scan results
     *
     * @param lastResults scan results to be sent
     */
    @Synchronized
    private fun sendBroadcast(lastResults: ArrayList<ResultInfo>) {
        val smallList = ArrayList<ResultInfo>()
        // Computed once before chunking, when the finished results arrive.
        val duration = SystemClock.elapsedRealtime() - startTime
        var i = 0
        while (i < lastResults.size) {
            smallList.clear()
            var k = 0
            // splitting the list in small lists of at most 300 results per broadcast
            while (k < 300 && i < lastResults.size) {
                smallList.add(lastResults[i])
                ++k
                ++i
            }
            val intent = Intent("com.lantavia.scanner.ON_MOUNT_SCAN_RESULT")
            intent.setPackage(context.packageName)
            intent.putExtra("RESULT_LIST", smallList)
            // Only the final chunk carries DURATION, so receivers can tell when the result list is
            // complete.
            if (i >= lastResults.size) {
                intent.putExtra("DURATION", duration)
            }

            BDUtils.logToFirebase(Scanner.getInstance().getCrashReporter(), "BDScanOnMountService.listSize=" + lastResults.size
            )

            context.sendBroadcast(intent)
        }
    }

    override suspend fun doWork(): Result {
        BDUtils.logDebugDebug(tag, "doWork started")
        Scanner.initialize(context)
        scanner = Scanner.getInstance()
        // A count of one means a single ResponseScanFinished call releases the waiting doWork.
        countDownLatch = CountDownLatch(1)

        // Stays failure unless the status check passes and a scan is started.
        var result: Result = Result.failure()
        scanner?.let { s ->
            if (s.GetOnMountScanStatus()) {
                startTime = SystemClock.elapsedRealtime()
                val response = ScanResponseHandler()
                scanResponse = response
                scanner?.ScanStorage(response)
                result = Result.success()
            }
        }

        // no scan was started, so nothing will ever release the latch
        if (scanResponse == null) return result

        try {
            // The wait has no timeout. It runs on the IO dispatcher so the blocking await doesn't
            // hold the worker's own coroutine thread.
            withContext(Dispatchers.IO) { countDownLatch?.await() }
        } catch (e: InterruptedException) {
            cleanup()
            return result
        }
        cleanup()
        return result
    }

    inner class ScanResponseHandler : IResponseScan {
        override fun ResponseScanFinished(resultScan: ArrayList<ResultInfo>) {
            sendBroadcast(resultScan)
            // Counting down after the result broadcast means those broadcasts are sent before
            // doWork's cleanup. Listeners are notified after the release, so they may run
            // alongside cleanup.
            countDownLatch?.countDown()
            BackgroundScans.notifyListeners(resultScan)
        }

        /**
         * Forwards the scan progress as a broadcast
         */
        override fun ResponseScanInProgress(
            actionType: Int,
            packageAnalyzed: String?,
            progress: Int
        ) {
            sendBroadcast(actionType, packageAnalyzed, progress)
        }
    }

    companion object {
        private const val SCAN_ON_MOUNT_WORKER_TAG = "scan_on_mount_worker_tag"
        private const val NO_SCAN_INTERVAL: Long = 180000L // 3 minutes
        private const val AFTER_BOOT_SCAN_DELAY: Long = 180000L
        private const val REGULAR_SCAN_DELAY: Long = 60000L

        private val tag = BDScanOnMountWorker::class.java.simpleName

        private fun isEnoughTimeFromBoot(context: Context): Boolean {
            val bootTime: Long = ScanSettings.getInstance(context).lastBootTimestamp
            // A missing or non-positive boot timestamp counts as too recent, which selects the
            // longer delay.
            if (bootTime <= 0) return false
            val delayFromLastBoot = Clock.now() - bootTime
            // With a boot 2 minutes ago, 120000 is not greater than 180000, so this returns false
            // and the scan waits 180000 ms.
            return delayFromLastBoot > NO_SCAN_INTERVAL
        }

        /**
         * Return true if there are already workers in progress
         */
        fun checkForRunningWorkers(context: Context): Boolean {
            // Any failure while querying WorkManager is swallowed and treated as no running
            // worker, so a new request gets enqueued.
            try {
                val workerList =
                    getSafeWMInstance(context).getWorkInfosByTag(SCAN_ON_MOUNT_WORKER_TAG).get()
                for (workInfo in workerList) {
                    val states = arrayOf(WorkInfo.State.RUNNING, WorkInfo.State.ENQUEUED)
                    if (states.contains(workInfo.state)) {
                        BDUtils.logDebugDebug(tag, "There is an on mount scan worker in progress")
                        return true
                    }
                }
            } catch (ignore: Exception) {

            }
            return false
        }


        /**
         * Enqueues a delayed on mount scan worker, unless one is already running or enqueued.
         */
        fun startDelayedOnMountScan(context: Context) {
            if (checkForRunningWorkers(context)) return
            // Waits 60000 ms normally and 180000 ms within three minutes of boot.
            val scanDelay = if (isEnoughTimeFromBoot(context)) REGULAR_SCAN_DELAY else AFTER_BOOT_SCAN_DELAY
            val request = OneTimeWorkRequestBuilder<BDScanOnMountWorker>()
                .setInitialDelay(scanDelay, TimeUnit.MILLISECONDS)
                .addTag(SCAN_ON_MOUNT_WORKER_TAG)
                .build()
            getSafeWMInstance(context).enqueue(request)
        }
    }
}
