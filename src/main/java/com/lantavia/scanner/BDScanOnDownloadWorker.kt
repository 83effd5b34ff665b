/*
 * Scans one downloaded file in the background and reports the result. doWork reads the path from
 * the input data, creates a one-count latch and starts the scan. The scanner answers through
 * ScanResponse, which updates the file's cache state and then broadcasts the result, schedules a
 * rescan or just releases the latch. doWork suspends on an IO thread until that latch is released,
 * so the worker stays alive for the whole scan, including any delayed rescans. The latch and the
 * path are shared between doWork and the callback.
 */
package com.lantavia.scanner

import android.app.Notification
import android.content.Context
import android.content.Intent
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.bd.android.shared.BDUtils
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("Deprecation")
class BDScanOnDownloadWorker(val context: Context, workerParams: WorkerParameters)
    : CoroutineWorker(context, workerParams) {

    private val tag: String = BDScanOnDownloadWorker::class.java.simpleName
    /**
     * Null until doWork creates it; the callbacks use safe calls, so a count-down before then does
     * nothing.
     */
    private var countDownLatch: CountDownLatch? = null
    /**
     * Read once when the worker is built; the first scan, each rescan, the cache updates and the
     * log lines all use this same path.
     */
    private val filePath =  inputData.getString("filePath")

    inner class ScanResponse: IResponseScan {
        override fun ResponseScanFinished(resultScan: ArrayList<ResultInfo>?) {
            // Only the first result is used. With no path or no results there is nothing to
            // report, and the latch is released so doWork does not wait forever.
            if (filePath != null && resultScan != null && resultScan.isNotEmpty()) {
                // Moves the cache entry to SCAN_FINISHED, and the state returned decides what
                // happens next, so a file whose size changed during the scan is not reported.
                val state = handleCacheOperation(context, filePath, CacheOperation.UPDATE_ELEMENT_STATE, CacheElementState.SCAN_FINISHED)
                when (state) {
                    CacheElementState.SCAN_FINISHED -> {
                        handleScanFinished(resultScan[0])
                    }
                    CacheElementState.NEW_EVENT_DIFFERENT_SIZE -> {
                        // the file changed while it was scanned, scan it again later
                        startDelayedPathScan()
                    }
                    else -> {
                        // Any other state ends the wait with no broadcast and no listener
                        // notification.
                        countDownLatch?.countDown()
                    }
                }
            } else {
                countDownLatch?.countDown()
            }
        }

        override fun ResponseScanInProgress(actionType: Int, packageAnalyzed: String?, progress: Int) {

        }
    }

    private fun handleScanFinished(resultScan: ResultInfo) {
        // The latch is released after the broadcast is sent but before listeners are notified, so
        // doWork may already be finishing while they run.
        sendBroadcast(resultScan)
        countDownLatch?.countDown()
        BackgroundScans.notifyListeners(arrayListOf(resultScan))
    }

    private fun sendBroadcast(resultScan: ResultInfo) {
        BDUtils.logDebugDebug(tag, "Scan result for $filePath is $resultScan")
        val intent =  Intent("com.lantavia.scanner.ON_DOWNLOAD_SCAN_RESULT")
        // Limits delivery to receivers in this app's own package.
        intent.setPackage(
                context.packageName
        )
        // The cast makes putExtra use its Parcelable overload for the result.
        intent.putExtra("RESULT", resultScan as android.os.Parcelable)
        context.sendBroadcast(intent)
    }

    private fun startPathScan() {
        val path = filePath
        if (path == null) {
            return
        } else {
            BDUtils.logDebugDebug(tag, "Worker will start the scan for $path")
            Scanner.initialize(context)
            val instance = Scanner.getInstance()
            val response = ScanResponse()
            // Marks the file as being scanned before the scan starts, so the finished callback can
            // later move it on from that state.
            handleCacheOperation(context, filePath, CacheOperation.UPDATE_ELEMENT_STATE,
                    CacheElementState.SCAN_IN_PROGRESS)
            instance.scanDownloadedPackage(filePath, response)
        }
    }

    private fun startDelayedPathScan(){
        BDUtils.logDebugDebug(tag, "Worker will redo the scan for $filePath after $rescanTime milliseconds")
        // A new one-shot Timer is made for each rescan, and cancelling it inside run ends its
        // thread once the task has started. The latch is not released here, so doWork keeps
        // waiting through the delay and the new scan.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                startPathScan()
            }
        }, rescanTime)
    }

    override suspend fun doWork(): Result {
        BDUtils.logDebugDebug(tag, "doWork started for filePath: $filePath")
            if (filePath == null) {
                return Result.failure()
            } else {
                // The latch is created before the scan starts, so a callback that arrives at once
                // can still release it.
                countDownLatch = CountDownLatch(1)
                startPathScan()
            }

        try {
            // wait until the scan result has been handled
            withContext(Dispatchers.IO) {
                countDownLatch?.await()
            }
        } catch (e: InterruptedException) { }

        // Success is returned whether the result was reported, dropped or the wait was
        // interrupted.
        return Result.success()
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {

        val notification : Notification =
                Utils.getPermanentNotificationBuilder(
                        context).build()

        // Uses the configured id and notification when present, otherwise id 9999 with the
        // permanent notification built above.
        return ForegroundInfo((NotificationConfig.id ?: 9999), (NotificationConfig.notif
                ?: notification))
    }
}
