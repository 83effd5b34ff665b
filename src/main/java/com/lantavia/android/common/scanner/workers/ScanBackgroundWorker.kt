/*
 * Runs one malware scan as a WorkManager coroutine worker and turns its streamed states into
 * stored results, broadcasts and notifications. doWork creates a one-shot latch and asks
 * ScanDispatcher for the scanner state, which picks the scan command, then waits on the IO
 * dispatcher until notifyDone counts the latch down. Progress states go through broadcastProgress
 * into the progress store, an in-app broadcast and the notification. A Finished state goes through
 * processResults, which builds MalwareEntry lists, saves reports and counts, and ends in
 * broadcastResultInfo, either directly or after ScanDetailsTask writes the threats to SQL. Scanner
 * errors are only logged, and the latch is then released.
 */
package com.lantavia.android.common.scanner.workers

import android.content.Context
import android.content.Intent
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.bd.android.shared.CrashReporter
import com.bd.android.shared.DebugLog
import com.lantavia.scanner.ScannerConfig
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import scanapi.PackageScanResult
import scanapi.ScanCommand
import scanapi.ScanReport
import scanapi.ScanState
import scanbus.ScanDispatcher
import scandata.ScanTexts
import scandata.ScanUtils
import scandb.MalwareEntry
import scandb.MalwareListSQL
import scandb.ScanTrigger
import scanlog.ScanLogger
import scanresult.Outcome
import scanresult.RequestError
import scanresult.ScannerError
import scanresult.ServerResponseError
import scanservice.ScanCodes
import scanservice.ScanModule
import time.Clock

/**
 * Worker that runs a scan in background.
 */
class ScanBackgroundWorker
/**
 * Creates a [ScanBackgroundWorker]
 * See [CoroutineWorker]
 */
constructor(context: Context, workerParams: WorkerParameters) :
        CoroutineWorker(context, workerParams) {

    private val appContext: Context = context
    private val tag = ScanBackgroundWorker::class.java.simpleName
    private val settings = ScanModule.getSettingsManager(context.applicationContext)
    private val statsReporter = ScanModule.getStatsReporter()

    private val notifier = ScanModule.getNotifier()
    private val scanStore = ScanModule.getScanStore()
    private val progressStore = ScanModule.getProgressStore()
    // Created fresh by resetProgress at the start of doWork and counted down by notifyDone. doWork
    // returns only after that, so the worker stays alive while the asynchronous scan runs. It is
    // null until resetProgress, and the safe calls do nothing then.
    private var doneLatch: CountDownLatch? = null
    // Holds the threat entries from the latest processResults run. It is internal so
    // ScanDetailsTask can read it on its background thread and insert it into the database. It is
    // replaced by a new list on each run and is null before the first run.
    internal var scanDetails: ArrayList<MalwareEntry>? = null

    // Set by startScan; processResults subtracts it from the clock to get scanTime.
    private var startTime: Long = 0

    // Stays zero until processResults measures the scan. broadcastResultInfo adds the scanTime
    // extra only when it is nonzero, so error and cancel results sent before that point carry no
    // duration.
    private var scanTime: Long = 0

    // Maps each threat type to the number of threats seen, is filled by countThreat and is handed
    // to the stats reporter; e.g. two reports that map to the same type leave that key at 2.
    private val threatCounts = HashMap<String, Int>()

    init {
        CrashReporter.getInstance().log("ScanBackgroundWorker.init()")
    }

    /**
     * Callback invoked when a [ScanState] wants to update the listeners with the scan progress.
     * @param status:The current scanner status.
     * @param pkgName:The current scanning application name.
     * @param progress: The percentage of the scan process.
     * @param resolved: Number of packages scanned so far.
     * @param total: Total number of packages to be scanned.
     */
    private fun broadcastProgress(status: Int, pkgName: String?, progress: Int, resolved: Int, total: Int) {
        // Every value is copied into the progress store as well as into the intent, so the state
        // can be read back later without having received this broadcast.
        progressStore.setProgress(progress)
        progressStore.setPackageName(pkgName)
        progressStore.setStatus(status)
        progressStore.setScannedCount(resolved)
        progressStore.setTotalCount(total)

        val intent = Intent("com.lantavia.security.info_progress")
        // Restricting the intent to the app's own package keeps the progress broadcast inside this
        // app.
        intent.setPackage(appContext.packageName)
        intent.putExtra("action", status)
        intent.putExtra("package", pkgName)
        intent.putExtra("progress", progress)
        intent.putExtra("SCANNED_COUNT", resolved)
        intent.putExtra("TO_SCAN_COUNT", total)
        CrashReporter.getInstance().log("ScanBackgroundWorker.BroadcastInfo:" + status + pkgName + progress)
        appContext.sendBroadcast(intent)
        notifier.updateProgress(appContext, progress)
    }

    // Reports the final result twice: first an in-app info_result broadcast with all the flags,
    // then, unless the scan was canceled, a result notification whose status and summary text
    // follow from the error and threat flags. It is called from processResults for errors and
    // clean scans, and from ScanDetailsTask after the threats are stored.
    internal fun broadcastResultInfo(isCanceled: Boolean, isError: Boolean, errorCode: Int, isClean: Boolean, totalScanned: Int) {

        DebugLog.log(tag, "broadcastResultInfo: isCanceled=" + isCanceled + ", isError=" + isError + ", errorCode=" + errorCode + ", isClean=" + isClean)
        val intent = Intent("com.lantavia.security.info_result")
        intent.setPackage(appContext.packageName)
        intent.putExtra("error", isError)
        intent.putExtra("error_code", errorCode)
        intent.putExtra("cancel", isCanceled)
        intent.putExtra("clean", isClean)
        intent.putExtra("total_scanned", totalScanned)
        if (scanTime != 0L) {
            intent.putExtra("scanTime", scanTime)
        }

        CrashReporter.getInstance().log("ScanBackgroundWorker.BroadcastResultInfo:" + isCanceled + errorCode)
        appContext.sendBroadcast(intent)

        // Defaults for the notification; every branch that reaches the notification overwrites
        // both values before they are read.
        var scanStatus: String? = "clean"
        var displaySummaryText: String? = null
        // A canceled scan only marks the scan finished and dispatches its code, and returns before
        // any result notification is built.
        if (isCanceled) {
            //the scan was stopped
            settings.setScanFinished(true)

            ScanCodes.dispatch(1200, appContext)
            return
        } else {
            //the scan ended, the notification info is updated either way
            val intentFinish = Intent()
            intentFinish.putExtra("error", isError)
            // An error marks the scan finished but not completed, and sends the error code both as
            // its own extra and as the scan status.
            if (isError) {
                //if the scan threw an error, scans is no longer running
                settings.setScanFinished(true)
                settings.setScanCompleted(false)
                intentFinish.putExtra("error_code", errorCode)
                intentFinish.putExtra("scan_status", errorCode)
                scanStatus = errorCode.toString()
                displaySummaryText = appContext.getString(ScanTexts.scanErrorText)
            } else {
                //if the scan finished normally, scans is no longer running
                settings.setScanFinished(true)
                intentFinish.putExtra("clean", isClean)
                if (isClean) {
                    scanStatus = "clean"
                    displaySummaryText = appContext.getString(ScanTexts.scanCleanText)
                } else {
                    //threats were found
                    val threats = ScanUtils.getThreatFlags(scanDetails)
                    if (threats and 1 != 0) {
                        scanStatus = "malware"
                        val text = appContext.getString(ScanTexts.malwareLabel)
                        displaySummaryText = appContext.getString(ScanTexts.threatsFoundFormat, text)
                    } else if (threats and 8 != 0) {
                        scanStatus = "pua"
                        val text = appContext.getString(ScanTexts.puaLabel)
                        displaySummaryText = appContext.getString(ScanTexts.threatsFoundFormat, text)
                    } else if (threats and 2 != 0) {
                        scanStatus = "aggressive_adware"
                        val text = appContext.getString(ScanTexts.aggressiveAdwareLabel)
                        displaySummaryText = appContext.getString(ScanTexts.threatsFoundFormat, text)
                    } else if (threats and 4 != 0) {
                        scanStatus = "adware"
                        val text = appContext.getString(ScanTexts.adwareLabel)
                        displaySummaryText = appContext.getString(ScanTexts.threatsFoundFormat, text)
                    } else {
                        scanStatus = null
                        displaySummaryText = null
                    }
                }
            }
            // Both extras are set on every path that is not canceled, so the notifier always gets
            // the keys, possibly with null values.
            intentFinish.putExtra("text_result_scan", displaySummaryText)
            intentFinish.putExtra("scan_status", scanStatus)
            notifier.showResult(appContext, intentFinish)
        }
    }

    // Keeps the report of each Success in input order and drops every Failure; e.g. three results
    // with one Failure give two reports.
    private fun extractDetails(data: List<PackageScanResult>): List<ScanReport> {
        val details = ArrayList<ScanReport>()
        for (result in data) {
            if (result is PackageScanResult.Success) {
                details.add(result.report)
            } else if (result is PackageScanResult.Failure) {
                // failed packages are not collected
            }
        }
        return details
    }

    // Only logs one message per error type and changes no scan state, so the caller must still
    // release the latch.
    private fun onScanError(error: RequestError<out ScannerError>) {
        if (error is RequestError.HttpError) {
            ScanLogger.logError(tag, "Http Error:${error.code}")
        } else if (error is RequestError.ConfigurationError) {
            ScanLogger.logError(tag, "Configuration error:${error.message}")
        } else if (error is RequestError.ServerResponse) {
            when (val serverError = error.response) {
                is ServerResponseError.WrongCredentials -> {
                    ScanLogger.logError(tag, "Wrong credentials")
                }
                is ServerResponseError.NoSubscription -> {
                    ScanLogger.logError(tag, "No subscription")
                }
                is ServerResponseError.NoAvailableSlots -> {
                    ScanLogger.logError(tag, "No available slots")
                }
                is ServerResponseError.ServerError -> {
                    ScanLogger.logError(tag, "Server error: ${serverError.message}")
                }
            }
        } else if (error == RequestError.NotLoggedIn) {
            ScanLogger.logError(tag, "Not logged in error")
        } else if (error is RequestError.Internal) {
            when (error.scannerError) {
                is ScannerError.InternalOsGetInstalledAppsError -> {
                    ScanLogger.logError(tag, "Internal OS Get Installed Apps Error")
                }
                ScannerError.CacheWriteError -> {
                    ScanLogger.logError(tag, "Cache Write Error")
                }
                ScannerError.CannotParseDirectoryError -> {
                    ScanLogger.logError(tag, "Cannot Parse Directory Error")
                }
                ScannerError.CannotParsePackageError -> {
                    ScanLogger.logError(tag, "Cannot Parse Package Error")
                }
                ScannerError.DatabaseInitError -> {
                    ScanLogger.logError(tag, "Database Init Error")
                }
                ScannerError.InternalParsingError -> {
                    ScanLogger.logError(tag, "Internal Parsing Error")
                }
                ScannerError.InvalidAnswerFormatError -> {
                    ScanLogger.logError(tag, "Invalid Answer Format Error")
                }
                ScannerError.InvalidInputParameterError -> {
                    ScanLogger.logError(tag, "Invalid Input Parameter Error")
                }
                ScannerError.InvalidPathError -> {
                    ScanLogger.logError(tag, "Invalid Path Error")
                }
                ScannerError.MalformedResultError -> {
                    ScanLogger.logError(tag, "Malformed Result Error")
                }
                ScannerError.MediaStorageUnavailableError -> {
                    ScanLogger.logError(tag, "Media Storage Unavailable Error")
                }
                ScannerError.NoSuchPackageInstalledError -> {
                    ScanLogger.logError(tag, "No Such Package Installed Error")
                }
                ScannerError.NotAFileError -> {
                    ScanLogger.logError(tag, "Not a File Error")
                }
                ScannerError.NotInitCorrectlyError -> {
                    ScanLogger.logError(tag, "Not Init Correctly Error")
                }
                ScannerError.ScanError -> {
                    ScanLogger.logError(tag, "Scan Error")
                }
                ScannerError.ScanStoppedError -> {
                    ScanLogger.logError(tag, "Scan was stopped")
                }
                ScannerError.PermissionsNotGrantedError -> {
                    ScanLogger.logError(tag, "Permissions not granted error")
                }
                ScannerError.NoApksFoundError -> {
                    ScanLogger.logError(tag, "No apks found in path")
                }
            }
        }
    }

    /**
     * Callback invoked when a result arrives from [ScanDispatcher] containing the scan state/result.
     * @param result: The scan result.
     */
    private fun onScanResult(result: ScanState) {
        // A progress state that arrives after the worker was stopped ends the scan. The listener
        // is removed and the latch released first, then processResults runs with an empty list,
        // and because isStopped is true it broadcasts a canceled result.
        if (result is ScanState.Progress) {
            if (isStopped) {
                notifyDone()
                processResults(emptyList())
            } else {
                broadcastProgress(result.status.ordinal, result.packageName, result.progress, result.scannedCount, result.totalCount)
            }
        } else if (result is ScanState.Finished) {
            // Results are processed before the latch is released, so doWork cannot return while
            // processResults is still running in this callback; ScanDetailsTask may still finish
            // afterwards.
            processResults(ArrayList(result.results))
            notifyDone()
        }
    }

    private fun countThreat(threat: String) {
        // Threats that ScanUtils cannot map to a type are not counted.
        val threatType = ScanUtils.getThreatType(threat) ?: return

        val oldTotal = threatCounts[threatType] ?: 0
        threatCounts[threatType] = oldTotal + 1
    }

    /**
     * Processes the scan results and broadcast them.
     * By using intents we can receive the info from different classes.
     * @param packagesList:The scan results.
     */
    private fun processResults(packagesList: List<PackageScanResult>) {
        // Status 0 is written before any branch, so every exit path leaves the progress store with
        // this status.
        progressStore.setStatus(0)

        // An empty list means either a stop (see onScanResult) or a scan that returned nothing. A
        // stop is reported as canceled with code -308, and an empty scan as an error with code 0;
        // stored results are cleared in both cases.
        if (packagesList.isEmpty()) {
            // no files were scanned
            scanStore.clearResults(appContext)
            if (isStopped) {
                broadcastResultInfo(true, false, -308, false, 0)
            } else {
                broadcastResultInfo(false, true, 0, false, 0)
            }
            return
        }

        if (packagesList[0] == null) {
            scanStore.clearResults(appContext)
            broadcastResultInfo(false, true, -1, false, 0)
            return
        }

        // scanDetails collects the threat entries and threatsDetails the clean or unresolved ones;
        // both sizes feed the counts saved below.
        scanDetails = ArrayList<MalwareEntry>()
        val threatsDetails = ArrayList<MalwareEntry>()

        val scannedCount = packagesList.size
        var threatsResolved = 0
        var jsonResults: JSONObject? = JSONObject()
        val jsonArray = JSONArray()

        // Each Success is classified by the ordinal of its result type. Failures are skipped here,
        // and any code that is not an error code, 0, 1, 2, 4 or 8 adds nothing.
        loop@ for (result in packagesList) {
            if (result is PackageScanResult.Success) {
                val resultCode = result.report.resultType?.ordinal!!
                // A single error result stops the whole run: stored results are cleared, the code
                // is saved and broadcast, and nothing below runs, including the stats and schedule
                // updates.
                if (ScanCodes.isError(resultCode)) {
                    //if the scan threw an error, scans is no longer running
                    //notifying main apk about the error coming from scanner
                    scanStore.clearResults(appContext)
                    scanStore.saveErrorCode(appContext, resultCode)
                    broadcastResultInfo(false, true, resultCode, false, scannedCount)
                    return
                }
                when (resultCode) {
                    // a threat was found, we create the app and add it to the scan details
                    1, 2, 4, 8 -> {
                        threatsResolved++
                        if (threatsResolved <= 15) {
                            val jsonObj = JSONObject()
                            try {
                                jsonObj.put("path", result.report.path)
                                jsonObj.put("threat", result.report.threatName)
                                jsonArray.put(jsonObj)
                            } catch (e: JSONException) {
                            }

                        }

                        val infected = MalwareEntry()
                        infected.threatName = result.report.threatName
                        val pth = result.report.path

                        // A path that contains a slash is stored as a file path (type 1), and
                        // anything else as a package name (type 0); e.g. a storage file path
                        // becomes type 1 and a bare package name becomes type 0.
                        if (pth != null && pth.contains("/")) {
                            infected.type = 1
                            infected.path = result.report.path
                        } else {
                            infected.type = 0
                            infected.packageName = result.report.path
                        }
                        infected.resultCode = result.report.resultType?.ordinal!!
                        scanDetails?.add(infected)
                        // A threat without a name is still saved in scanDetails but skips
                        // countThreat; continue moves on to the next result.
                        val threat = result.report.threatName ?: continue
                        countThreat(threat)
                    }

                    // in case of clean or unresolved result
                    0 -> {

                        // A clean result with neither a path nor a name ends the loop. Later
                        // results are not examined here, although scannedCount already includes
                        // them.
                        if (result.report.path == null && result.report.threatName == null) {
                            //we reached the end of the stream because we have null
                            break@loop
                        }

                        val cleanOrUnresolved = MalwareEntry()
                        cleanOrUnresolved.threatName = result.report.threatName

                        if (result.report.path != null) {

                            val pth = result.report.path


                            if (pth != null && pth.contains("/")) {
                                cleanOrUnresolved.type = 1
                                cleanOrUnresolved.path = result.report.path
                            } else {
                                cleanOrUnresolved.type = 0
                                cleanOrUnresolved.packageName = result.report.path
                            }
                        } else {
                            // With no path, the entry is stored as a package entry whose package
                            // name is null.
                            cleanOrUnresolved.type = 0
                            cleanOrUnresolved.packageName = result.report.path
                        }

                        cleanOrUnresolved.resultCode = result.report.resultType?.ordinal!!
                        threatsDetails.add(cleanOrUnresolved)
                    }
                }
            }
        }

        // The value reported as apps_unresolved is the number of threat results, not the number of
        // clean or unresolved ones.
        val appsUnresolved = threatsResolved

        try {

            jsonResults.put("apps_unresolved", appsUnresolved)
            jsonResults.put("details_unresolved", jsonArray)

            jsonResults.put("scanned_apps", scannedCount)
        } catch (e: JSONException) {
            // If building the JSON fails, the unresolved report is not saved at all, rather than
            // being saved in part.
            jsonResults = null
        }

        if (jsonResults != null) {
            scanStore.saveUnresolvedReport(appContext, jsonResults)
        }

        scanStore.markScanFinished(appContext)

        // Everything from here runs only when no error result stopped the loop.
        settings.setLastScanTime(Clock.currentTimeMillis())
        // E.g. a start at 1,000 ms and a clock of 61,000 ms here give a scanTime of 60,000, which
        // the later result broadcasts include.
        scanTime = Clock.currentTimeMillis() - startTime
        settings.setScanCompleted(true)
        // The next scan is scheduled after each run that gets this far.
        ScanModule.getScanScheduler(applicationContext).schedule(applicationContext)
        statsReporter.onScanCompleted()

        CrashReporter.getInstance().log("ScanBackgroundWorker - MalwareListSQL.getInstance()")
        val db = MalwareListSQL.getInstance(appContext)
        // scanSucceeded is false unless the CheckState callback receives a true Success value.
        runBlocking {
            // runBlocking holds the current thread until the CheckState command has been sent. The
            // result validity is set from the outcome that the callback receives.
            ScanDispatcher.send(ScanCommand.CheckState({ result ->
                val scanSucceeded = when (result) {
                    is Outcome.Success -> result.value
                    is Outcome.Failure -> false
                }
                // In scan mode 3 the results are always marked valid; in any other mode they stay
                // valid only when the check returns a true Success.
                if (ScannerConfig.getScanMode() != 3 && !scanSucceeded) {
                    db.setResultsValid(false)
                } else {
                    db.setResultsValid(true)
                }
            }))
        }
        // When the feature is disabled or the first scan has not been recorded, the trigger is
        // fired and the initial scan is recorded. If ScanTrigger has no instance, nothing is
        // recorded, so the same check runs again after the next scan.
        if (!ScanModule.getFeatureConfig(applicationContext).isEnabled() || !settings.isInitialScanDone()) {
            val scanner = ScanTrigger.getInstance()
            if (scanner != null) {
                scanner.trigger()
                ScanUtils.markScanFlag(applicationContext, true)
                settings.setInitialScanDone(true)
            }
        }

        // threatsOnEngine counts the clean or unresolved entries, and totalSavedAsThreats counts
        // the threat entries.
        val threatsOnEngine = threatsDetails.size
        val totalSavedAsThreats = scanDetails?.size ?: 0

        // When threats were found, ScanDetailsTask sends the final result broadcast after the SQL
        // insert, so it can arrive after the saves below. When none were found, a clean result is
        // sent at once.
        if (totalSavedAsThreats > 0) {
            //insert the details in SQL in the background
            ScanDetailsTask(db, this, scannedCount).execute()
        } else {
            // if no threat found, report a clean result
            broadcastResultInfo(false, false, 0, true, scannedCount)
        }


        //storing up-to-date stats from scan result
        scanStore.saveCounts(appContext, threatsOnEngine, totalSavedAsThreats)
        // Reports come straight from packagesList, so results after the loop's early break are
        // saved here as well.
        val parsedDetails = extractDetails(packagesList)
        scanStore.saveReports(appContext, ArrayList(parsedDetails))
        //updating stats for Reporting
        statsReporter.reportScan(scanTime, scannedCount, threatsResolved, threatCounts)
        scanStore.updateReports(ArrayList(parsedDetails))
        notifier.onScanFinished(appContext)

    }

    /**
     * Resets the progress.
     */
    private fun resetProgress() {
        // Runs at the start of each doWork, so no earlier progress or latch is reused.
        progressStore.reset()
        doneLatch = CountDownLatch(1)
    }

    /**
     * Starts the scanning process.
     * Scan is asynchronous, its state and results arrive through [resultListener].
     */
    private fun startScan() {
        startTime = Clock.currentTimeMillis()
        scanTime = 0

        // The state check picks StartScan or StartAlternateScan. On Failure neither command is
        // sent and the latch is released, so doWork does not wait for a scan that never starts.
        ScanDispatcher.send(ScanCommand.CheckState({ result ->
            when (result) {
                is Outcome.Success -> {
                    if (result.value) {
                        ScanDispatcher.send(ScanCommand.StartScan(resultListener))
                    } else {
                        ScanDispatcher.send(ScanCommand.StartAlternateScan(resultListener))
                    }
                }
                is Outcome.Failure -> {
                    // do not start the scan
                    notifyDone()
                }
            }
        }))

        // These calls run right after CheckState is sent, whatever its outcome, so the scan is
        // marked started and code 1201 dispatched even when no scan command follows.
        scanStore.markScanStarted(appContext)
        ScanUtils.prepareScan(appContext)
        ScanCodes.dispatch(1201, appContext)
    }

    /**
     * Removes the result listener and counts down the [doneLatch].
     */
    private fun notifyDone() {
        // Passes the same resultListener instance that was given to the scan command, so that
        // listener is the one asked to be removed.
        ScanDispatcher.send(ScanCommand.RemoveListener(resultListener))
        // Can run more than once, e.g. when a Finished state follows a stop; countDown on a latch
        // that is already at zero has no effect.
        doneLatch?.countDown()
    }

    // Declared after startScan but set with the other properties while the object is built, before
    // doWork runs, so startScan and notifyDone always pass this single instance.
    private val resultListener: (Outcome<ScanState, ScannerError>) -> Unit = { result ->
        when (result) {
            is Outcome.Success -> {
                onScanResult(result.value)
            }
            is Outcome.Failure -> {
                onScanError(result.error)
                // A failed scan sends no Finished state, so the worker is released here.
                notifyDone()
            }
        }
    }

    // Returns success whether the scan finished, failed, was stopped or the wait was interrupted;
    // the outcome is reported only through broadcasts and stores.
    override suspend fun doWork(): Result {

        resetProgress()
        startScan()
        try {
            // await blocks a thread, so it runs on the IO dispatcher instead of the worker's
            // default dispatcher.
            withContext(Dispatchers.IO) {
                doneLatch?.await()
            }
        } catch (e: InterruptedException) {
            CrashReporter.getInstance().recordException(Exception("ScanBackgroundWorker: countDownLatch.await() InterruptedException"))
        }
        return Result.success()
    }

    // Supplies the notification used if WorkManager runs this worker in the foreground;
    // ScannerConfig builds it and it is shown under a fixed id.
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val context = appContext
        val builder = ScannerConfig.createNotificationBuilder(context)
        return ForegroundInfo(9999, builder.build())
    }
}
