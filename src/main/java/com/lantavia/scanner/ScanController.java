/*
 * Turns scan requests into calls to dispatchScan, which checks whether a scan may start and either
 * answers the listener at once with that start code or sends a ScanRequestParams through the
 * ScanClient. For storage and installed scans (actions 5 and 3), a one-permit semaphore lets only
 * one listener become activeScan, whose start time is used to save the scan duration in
 * onScanFinished. The saved duration sizes a ProgressTimer per listener, whose callback reports
 * the shared file, phase and name counters. Separately, queuePackageInfo feeds scanned items into
 * the upload database when uploading is enabled.
 */
package com.lantavia.scanner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.bd.android.shared.BDUtils;
import com.lantavia.scanner.katastif.DBKatastifAdapter;
import com.lantavia.scanner.server.BDScanService;
import com.lantavia.scanner.server.ScanRequestParams;

import app.ids.ScannerLicenseActivator;
import app.ids.TelemetryMetadataProvider;
import ipc.ScanClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

public class ScanController {

    public Context context;
    public ScanSettings settings;
    public UploadTask uploadTask = null;
    public DBKatastifAdapter uploadDb;
    /**
     * One permit: only the first storage or installed scan to acquire it becomes activeScan, until
     * onScanFinished or resetSemaphore returns the permit.
     */
    public Semaphore scanSemaphore = new Semaphore(1);
    public long scanStartTime;
    public IResponseScan activeScan = null;
    public ConcurrentHashMap<IResponseScan, ProgressTimer> progressTimers = new ConcurrentHashMap<>();
    /**
     * Cleared by cancelScan so a cancelled run does not overwrite the stored duration; set back to
     * true when a new scan acquires the semaphore.
     */
    public boolean durationValid = true;
    public ScanClient scanClient;
    public String scanName = "";
    /**
     * Shared by all listeners: every running ProgressTimer callback reports these same values, set
     * through setProgressCounts and setScanName.
     */
    public int phaseIndex = 0 , fileIndex = 0, fileCount = 0;


    /**
     * Creates a new ScanController using the given context.
     *
     * @param context host application context
     */
    public ScanController(@NonNull Context context) {
        this.context = context.getApplicationContext();
        settings = ScanSettings.getInstance(context);
        uploadDb = DBKatastifAdapter.getInstance();
        scanClient = createScanClient();
    }

    /**
     * Start the Upload task responsible for uploading scandata
     * if Katastif block enabled
     */
    public void startUploadTask() {
        // The uploadTask == null check means at most one UploadTask is started for the life of
        // this controller.
        if (settings.getUploadStatus() && uploadTask == null) {
            uploadTask = new UploadTask(context, uploadDb, settings.getJsonConfig());
            uploadTask.startUpload();
        }
    }

    public void scanStorage(IResponseScan listener) {
        dispatchScan(5, null, listener);
    }

    public void scanInstalled(IResponseScan listener) {
        dispatchScan(3, null, listener);
    }

    public void scanFile(String file, IResponseScan listener) {
        // The single path is wrapped in a mutable list so dispatchScan can attach it to a failure
        // result or to the request.
        dispatchScan(2, new ArrayList<String>(Arrays.asList(file)), listener);
    }

    public void scanPackage(String packageName, IResponseScan listener) {
        dispatchScan(1, new ArrayList<String>(Arrays.asList(packageName)), listener);
    }

    public void scanPackages(ArrayList<String> packageNames, IResponseScan listener) {
        dispatchScan(6, packageNames, listener);
    }

    public void scanAll(IResponseScan listener) {
        dispatchScan(4, null, listener);
    }

    public void cancelScan(IResponseScan listener) {
        if (listener == null)
            return;

        // Cleared before cancelling, and for any listener, so the next onScanFinished of the
        // active scan skips saving its duration.
        durationValid = false;

        cancelClientScan(listener);
    }

    public void addProgressTimers(ConcurrentHashMap<IResponseScan, ProgressTimer> progressTimers) {
        if (progressTimers == null)
            return;

        this.progressTimers.putAll(progressTimers);
    }

    @SuppressLint("InlinedApi")
    public void queuePackageInfo(ResultInfo item) {
        // Only items with a package and the snd flag set are queued, and only while uploading is
        // enabled in settings.
        if (item != null && item.sPackage != null && item.snd) {
            if (settings.getUploadStatus()) {
                String filePath = item.sPath;
                String pkgname = item.sPackage;
                // A package value starting with "/" is treated as a file path rather than an
                // installed package name.
                final boolean isFile = pkgname.startsWith("/");

                // if this is a file (not an apk) and we have no permissions, ask for them
                if (isFile && !Utils.hasStoragePermission(context)) {
                    // The item is dropped rather than queued; it is not retried once permission is
                    // granted.
                    BDUtils.Permissions.broadcastEvent(context, android.Manifest.permission.READ_EXTERNAL_STORAGE, false, null);
                    return;
                }

                // For an installed package without an sPath, the APK path is looked up; if that
                // lookup returns null nothing is queued.
                if (filePath == null && !isFile) {
                    filePath = Utils.getApkPathFromPackageName(context, pkgname);
                }

                if (filePath != null) {
                    File file = new File(filePath);
                    addToUploadDb(file, filePath, isFile ? 1 : 0, item.bundleId);
                }
            }
        }
    }

    public final void addToUploadDb(File file, String path, int isFile, String bundleId) {
        // The limit is 100 * 1024 * 1024 = 104,857,600 bytes; a missing, unreadable or larger file
        // is only logged, never queued.
        if (file.exists() && file.canRead() && file.length() <= 100 * 1024 * 1024) {
            BDUtils.logDebugDebug("KATASTIF", "+++++++addtoLocalDB " + path);
            uploadDb.addPackage(path, isFile, bundleId);
        } else {
            BDUtils.logDebugDebug("KATASTIF",    "FILE NOT ADDED IN UPLOAD_DB: " + "file.exists() "+file.exists()+ " file.canRead()="+file.canRead() + " file.length()=" + file.length());
        }
    }

    /**
     * Returns -1000 when there is no context and -102 when BDUtils reports no internet connection;
     * otherwise the license activator's code, where 200 lets dispatchScan send the request.
     */
    public final int getCanStartCode() {
        if(context == null) {
            return  -1000;
        }

        if(!BDUtils.isInternetOn(context)) {
            return -102;
        }

        int canStartSDK = ScannerLicenseActivator.INSTANCE.CanStartSDK();

        return canStartSDK;
    }

    public final void cancelProgressTimer(IResponseScan listener) {
        if (listener != null) {
            ProgressTimer progressTimer = progressTimers.get(listener);
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimers.remove(listener);
            }
        }
    }

    public void resetSemaphore() {
        // Replaces the semaphore with a fresh one-permit instance, so a scan can become active
        // again even if activeScan was never finished.
        scanSemaphore = new Semaphore(1);
    }


    public int getScanProgress(IResponseScan listener)
    {
        if(listener == null)
            return 0;

        ProgressTimer progressTimer = progressTimers.get(listener);
        if(progressTimer != null) {
            return progressTimer.getProgress();
        }

        return 0;
    }

    public long getLastScanDuration() {
        return ScanSettings.getInstance(context).getLastScanDuration();

    }

    public ConcurrentHashMap<IResponseScan, ProgressTimer> getProgressTimers() {
        return progressTimers;
    }

    public ScanClient getScanClient() {
        return scanClient;
    }

    public int getScanMode() {
        return 0;
    }

    public ScanClient createScanClient() {
        return new ScanClient<>(context, new ScanRequestHandler(context, this), BDScanService.class);
    }

    public void onScanFinished(IResponseScan keyListener) {
        // The check uses reference identity, so only the listener that acquired the semaphore
        // releases it and records the duration; other listeners only lose their timer.
        if (keyListener == activeScan) {
            long scanDuration = SystemClock.elapsedRealtime() - scanStartTime;
            // Example: started at elapsedRealtime 10,000 ms and finished at 70,000 ms gives 60,000
            // ms saved, which then sizes the next progress timer.
            if (durationValid && scanDuration > 0)
                saveScanDuration(scanDuration);

            scanSemaphore.release();
            activeScan = null;
        }
        cancelProgressTimer(keyListener);
    }


    public void scanSinglePackage(String packageName,  IResponseScan listener)
    {
        ArrayList<String> packageNames = new ArrayList<>(Collections.singletonList(packageName));
        // Action 7, unlike scanPackage's action 1, builds its list from Collections.singletonList.
        dispatchScan(7, packageNames, listener);
    }
    public final void dispatchScan(int action, ArrayList<String> targets, IResponseScan listener) {
        int canStart = getCanStartCode();
        // 200 means the SDK may start a scan
        if (canStart != 200) {
            // Example: targets ["a", "b"] with start code -102 yield two results, each with
            // sPackage set and result -102; null targets yield one result with only the code set.
            ArrayList<ResultInfo> results = new ArrayList<>();
            if (targets != null) {
                for(String pkg : targets) {
                    ResultInfo item = new ResultInfo();
                    item.sPackage = pkg;
                    item.result = canStart;
                    results.add(item);
                }
            } else {
                ResultInfo item = new ResultInfo();
                item.result = canStart;
                results.add(item);
            }
            if (listener != null)
                listener.ResponseScanFinished(results);

        } else {
            ScanRequestParams scanRequestParams = new ScanRequestParams(action,
                                                                        getScanMode(),
                                                                        targets,
                                                                        TelemetryMetadataProvider.INSTANCE.getTelemetryMetadata(),
                                                                        BDUtils.isVerboseLoggingEnabled());
            // The request is sent before the semaphore check, so a second storage or installed
            // scan is still sent even when it cannot become activeScan.
            scanClient.sendScanRequest(scanRequestParams, listener);
            // storage and installed scans report timed progress
            if (action == 5 || action == 3) {
                if(scanSemaphore.tryAcquire()){
                    activeScan =  listener;
                    scanStartTime = SystemClock.elapsedRealtime();
                    durationValid = true;
                }
                long lastScanDuration = getLastScanDuration();
                // The stored duration defaults to -1, so no timer is created until one scan of
                // this kind has finished with a valid duration; a listener that already has a
                // timer keeps it.
                if (lastScanDuration > 0 && listener != null && !progressTimers.containsKey(listener)) {
                    ProgressTimer progressTimer = new ProgressTimer(97,
                            lastScanDuration,
                            new ProgressTimer.Callback() {
                                @Override
                                public void onProgressUpdate(int progress) {
                                    listener.ResponseScanInProgress(fileIndex, fileCount);
                                    listener.ResponseScanInProgress(phaseIndex, scanName, progress);
                                }
                            });
                    progressTimers.put(listener, progressTimer);
                    progressTimer.start();
                }
            }
        }
    }

    public final void cancelClientScan(IResponseScan listener) {
        scanClient.cancelScan(listener);
    }


    public void setScanName(String scanName) {
        if(scanName != null) {
            this.scanName = scanName;
        }
    }
    public final void saveScanDuration(long duration) {
        ScanSettings settings = ScanSettings.getInstance(context);
        settings.setLastScanDuration(duration);
    }


    public void setProgressCounts(int filesToScan, int totalFiles) {
        // Stored values are read by the progress callbacks on their next update, not pushed to
        // listeners here.
        this.fileIndex = filesToScan;
        this.fileCount = totalFiles;
    }
}
