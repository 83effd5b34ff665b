/*
 * Runs a remotely requested scan as a WorkManager coroutine worker and reports its outcome. doWork
 * sends a local "started" broadcast, reports a "running" status, creates a one-count latch, starts
 * the scan with an inner listener, then suspends until that latch is released. When the scanner
 * calls onScanFinished, the listener broadcasts the results in chunks, releases the latch, reports
 * "idle" and sends a JSON summary through StatusReporter. The start time recorded in startScan
 * supplies the duration attached to the last broadcast chunk.
 */
package com.lantavia

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.bd.android.shared.Logging
import com.lantavia.scanner.ScanNotifications
import com.lantavia.scanner.Scanner
import environment.AppEnvironment
import kotlinx.coroutines.withContext
import mapping.ThreatInfoMapper
import reporting.StatusReporter
import scanning.ScanListener
import scanning.ScanResult
import threats.ThreatInfo
import threats.ThreatType
import app.async.w0_2
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BDScanRemoteWorker(private val context: Context, workerParams: WorkerParameters) : CoroutineWorker(
    context, workerParams
) {
    private val tag: String = BDScanRemoteWorker::class.java.simpleName

    /**
     * Stays null until doWork creates it; the listener's safe call skips countDown while it is
     * null.
     */
    private var latch: CountDownLatch? = null
    private var resultListener: ScanResultListener? = null
    private var scanStartTime: Long = 0L
    private val reporter: StatusReporter = StatusReporter(AppEnvironment.getContext())

    /**
     * Inner, so it reads the worker's latch and scanStartTime and calls its private reporting
     * methods.
     */
    private inner class ScanResultListener : ScanListener {
        override fun onScanFinished(resultScan: ArrayList<ScanResult?>) {
            // Broadcasting happens before countDown, so every result chunk is sent before doWork
            // can resume; status and summary reporting may finish after that.
            broadcastResults(resultScan)

            latch?.countDown()

            reportStatus("idle")

            reportResults(resultScan)
        }

        override fun onVirusScannerResults(
            percentage: Int, currentPackageName: String?, infectedFiles: Int
        ) {
            //Not implemented for remote scans
        }
    }

    private fun sendWorkerStartedBroadcast() {
        val intent: Intent = Intent()
        intent.setAction(STARTED_ACTION)
        val context = AppEnvironment.getContext()
        if (context != null) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

    /**
     * Builds a summary with apps_unresolved, details_unresolved and scanned_apps. Example: 100
     * results with 20 infected give 15 detail entries, apps_unresolved 15 and scanned_apps 100.
     */
    private fun reportResults(scanResults: java.util.ArrayList<ScanResult?>?) {
        var scan: JSONObject? = JSONObject()
        val array = JSONArray()

        for (result in scanResults!!) {
            val wrapper: ThreatInfo = ThreatInfoMapper.fromResult(result)

            when (wrapper.type()) {
                ThreatType.INFECTED, ThreatType.ADWARE, ThreatType.AGGRESSIVE_ADWARE, ThreatType.PUA-> {
                    // Detail entries stop at 15, and apps_unresolved is that array's length, so it
                    // never exceeds 15.
                    if (array.length() < 15) {
                        val jObj = JSONObject()
                        try {
                            jObj.put("path", wrapper.path())
                            jObj.put("threat", wrapper.threatName())
                            array.put(jObj)
                        } catch (e: JSONException) {
                        }
                    }
                }
                // A clean result is skipped, as is any type not listed above, and later
                // results are still examined. scanned_apps still counts every result.
                ThreatType.CLEAN -> continue
                else -> {
                    continue
                }
            }
        }

        try {
            scan!!.put("apps_unresolved", array.length())
            scan.put("details_unresolved", array)
            scan.put("scanned_apps", scanResults.size)
        } catch (e: JSONException) {
            // A put failure makes the summary null, and that null is what gets sent.
            scan = null
        }

        // Without a reporting key nothing is sent.
        val key = AppEnvironment.getReportingKey()
        if (key != null) {
            reporter.sendResult("scan", scan, key, null)
        }
    }

    private fun reportStatus(status: String?) {
        val key = AppEnvironment.getReportingKey()
        if (key != null) {
            reporter.sendStatus("scan", status, key, null)
        }
    }

    // Results are broadcast in chunks of 300; the scan duration is attached to the last chunk.
    @Synchronized
    private fun broadcastResults(scanResults: java.util.ArrayList<ScanResult?>?) {
        var i = 0
        val packageList: java.util.ArrayList<ScanResult?> = java.util.ArrayList()

        // Measured once, from the time stored in startScan, so every chunk sees the same value.
        val scanDuration = SystemClock.elapsedRealtime() - scanStartTime
        while (i < scanResults!!.size) {
            var j = 0
            // The inner loop fills up to 300 results. Example: 650 results give chunks of 300, 300
            // and 50, and only the third gets DURATION. An empty list sends nothing.
            packageList.clear()
            while (j < 300 && i < scanResults.size) {
                packageList.add(scanResults[i])
                j++
                i++
            }

            val intent: Intent = Intent("com.lantavia.scanner.ON_REMOTE_SCAN_RESULT")
            // Restricts delivery to receivers in this app's own package.
            intent.setPackage(context.getPackageName())
            intent.putExtra("RESULT_LIST", packageList)
            if (i >= scanResults.size)
                intent.putExtra("DURATION", scanDuration)

            Logging.logTo(Scanner.getInstance().getLogTarget(), BDScanRemoteWorker::class.java.simpleName + ".listSize" + "=" + scanResults.size)

            context.sendBroadcast(intent)
        }
    }

    private fun startScan(): ListenableWorker.Result {
        // Initialization comes before getInstance, which is read right after.
        Scanner.initialize(context)

        val scanner = Scanner.getInstance()

        // Recorded before the scan starts, so the reported duration covers the whole scan.
        scanStartTime = SystemClock.elapsedRealtime()

        resultListener = ScanResultListener()
        scanner.startScan(resultListener!!)

        return ListenableWorker.Result.success()
    }

    override suspend fun doWork(): ListenableWorker.Result {
        Logging.log(tag, "doWork started for remote scan")

        sendWorkerStartedBroadcast()

        reportStatus("running")

        // Created before startScan, so a scan that finishes quickly still finds the latch to
        // release.
        latch = CountDownLatch(1)

        startScan()

        // Block until the scan listener reports the results.
        try {
            withContext(w0_2.b()) {
                latch?.await()
            }
        } catch (e: InterruptedException) {

        }

        return ListenableWorker.Result.success()
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val notificationManager = ScanNotifications.createNotificationBuilder(context)
        // The notification for foreground execution is posted under the fixed id 9999.
        return ForegroundInfo(9999, notificationManager.build())
    }

    companion object {
        /**
         * Sent by sendWorkerStartedBroadcast and exposed through getStartedAction so receivers can
         * match it.
         */
        private val STARTED_ACTION: String? = "com.lantavia.remoteWorkerStarted"

        fun getStartedAction(): String? {
            return STARTED_ACTION
        }
    }
}
