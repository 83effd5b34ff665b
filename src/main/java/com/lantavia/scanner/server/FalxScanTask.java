/*
 * Runs one malware scan request in the background and hands the verdicts back through the access
 * callback. doInBackground turns the request into ResultInfo entries keyed by path: installed
 * apps, their split APKs, standalone APKs and missing files. It then starts the BDAVSDK engine and
 * scans in phases: installed base APKs, then the splits a base verdict asks for, then standalone
 * APKs. While scanning, the engine calls back into this object: queryBatch sends request batches
 * to CloudClient, reportResult writes verdicts into resultMap, and scanProgress publishes weighted
 * progress. scanPhase is shared by all of these, and once it holds REASON_ABORT_FROM_SERVER every
 * later callback is ignored. Engine failures hand the work to the legacy scanner, and verdicts
 * marked legacy are awaited on a blocking queue.
 */
package com.lantavia.scanner.server;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import app.util2.ObjectUtils;

import cloud.brasalor.CloudClient;
import cloud.brasalor.CloudPacker;
import cloud.brasalor.CloudResponse;

import com.bd.android.shared.BDHashing;
import com.bd.android.shared.BDUtils;
import com.lantavia.antimalware.falx.BDAVException;
import com.lantavia.antimalware.falx.BDAVSDK;
import com.lantavia.scanner.CustomizableAsyncTask;
import com.lantavia.scanner.Module;
import com.lantavia.scanner.ResultInfo;
import com.lantavia.scanner.Scanner;
import com.lantavia.scanner.ScannerHelper;
import com.lantavia.scanner.Utils;

import engine.ScanCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background task that receives the engine's ScanCallback calls; its input is paths or package
 * names and its output is the result map keyed by path.
 */
@SuppressLint("NewApi")
public class FalxScanTask extends CustomizableAsyncTask<String, Object, HashMap<String, ResultInfo>>
        implements ScanCallback {

    private static final String LOG_TAG = "ScannerFalx";
    /**
     * Minimum gap in milliseconds between listing-phase progress publishes in collectScanPaths and
     * findApkFiles, measured with elapsedRealtime.
     */
    private static final int PROGRESS_MIN_INTERVAL = 300;
    /**
     * Static, so every task shares it; it is copied into each scan's settings JSON and the debug
     * log.
     */
    public static int parserLevel = 4;

    /**
     * Values stored in scanPhase; the abort value shares the field, so setting it replaces
     * whatever phase was running.
     */
    private static final int SCAN_PHASE_INSTALLED = 3;
    private static final int SCAN_PHASE_SDCARD = 4;
    private static final int REASON_ABORT_FROM_SERVER = 5;
    private static final int SCAN_PHASE_SPLITS = 6;

    /**
     * First argument of publishProgress: the listing phase uses the package value and the engine
     * progress uses the full value.
     */
    private static final int SCAN_PROGRESS_PACKAGE = 1;
    private static final int SCAN_PROGRESS_FULL = 2;

    public enum LogLevel {
        DEBUG, ERROR, INFO
    }

    public enum SettingsSource {
        INSTALLED,
        SD_CARD,
    }

    /**
     * Gates all output from log(); when false, nothing is written to logcat.
     */
    public boolean debugLogging;
    public BDFalxService.IFalxScanAccess callback;

    public BDAVSDK scanSdk;

    /**
     * Key used in place of a null path, both for an installed package with no APK path and for a
     * null entry in collectScanPaths.
     */
    private static final String EMPTY_TOKEN = "/b813613a/bc9a/4e9a/a59d/5d0fc0e1e919/99d14751/cf75/4b81/9c18/8f52ae1981a2";
    /**
     * Placeholders only; the constructor always replaces both with app-private avdb directories.
     */
    public String filesDbPath = "/tmp";
    public String cacheDbPath = "/tmp";

    public Context context;
    public int requestId;

    /**
     * Created fresh in doInBackground. reportResult, buildMetaInformationArray and scanProgress
     * look entries up here by path, so only paths that are keys receive verdicts.
     */
    public LinkedHashMap<String, ResultInfo> resultMap = null;
    /**
     * Snapshot of resultMap keys taken before splits are added; scanProgress turns a file's
     * position here into a 1-based counter.
     */
    public List<String> orderedPaths = null;
    /**
     * Never decreases, so the count sent to the UI does not jump back when the engine reports
     * files out of order.
     */
    public int highestProgressIndex = 0;

    public HashMap<String, ResultInfo> appResults;
    public HashMap<String, ResultInfo> apkResults;
    /**
     * Keyed by split APK path; filled while the apps are listed and pruned before the split phase
     * to the splits whose base verdict asked for them.
     */
    public HashMap<String, ResultInfo> splitResults = new HashMap<>();
    /**
     * Maps a split path to its base APK path, which is the appResults key used to find the parent
     * verdict.
     */
    public HashMap<String, String> splitParentPaths = new HashMap<>();
    /**
     * Paths whose engine verdict said legacy; after the engine phases they go to the legacy
     * scanner and waitForLegacyResults waits for them.
     */
    public ArrayList<String> legacyPackages;
    public HashMap<String, ResultInfo> missingFileResults = new HashMap<>();

    /**
     * Set by queryBatch on a non-200 reply or by the listing error paths; it becomes the single
     * "error" entry of the returned map.
     */
    public ResultInfo errorInfo;
    public int scanFlags;
    public int scanType = 3;
    /**
     * UI updates per second allowed through onProgressUpdate; 0 passes every update.
     */
    public int progressRate;
    public int scanPhase;

    /**
     * Shared throttle timestamp for the two listing-phase progress sites.
     */
    public long lastProgressTime = 0;
    /**
     * Last time onProgressUpdate forwarded to the callback, used with progressRate.
     */
    public long lastUiUpdateTime = 0;
    public long scanStartTime = 0;

    /**
     * Timing and traffic counters, filled during the scan and only logged at the end of
     * doInBackground.
     */
    public long listingTime = 0;
    public long firstRequestTime = 0;
    public long totalTime = 0;
    public long queryTime = 0;
    public int bytesSent = 0;
    public int bytesReceived = 0;
    public long engineLoadTime = 0;
    public long dbCheckTime = 0;
    public String telemetryMetadata;

    /**
     * Stays null until waitForLegacyResults creates it; queueLegacyResult checks for that.
     */
    public BlockingQueue<ResultInfo> legacyResultsQueue;

    /**
     * File most recently reported by scanProgress; if the engine then fails, revertToLegacyScanner
     * hashes it and clears it.
     */
    public String currentFile;
    public String deviceHash;

    /**
     * Copies the request parameters, builds the engine wrapper and prepares its database
     * directories; nothing is scanned until the task runs.
     */
    public FalxScanTask(Context context, ScanRequestParams params, BDFalxService.IFalxScanAccess callback) {
        this.context = context;
        this.scanFlags = params.scanFlags;

        log(LogLevel.DEBUG, "request scanning on thread=" + Thread.currentThread().getName());
        this.callback = callback;

        appResults = new HashMap<>();
        apkResults = new HashMap<>();
        legacyPackages = new ArrayList<>();

        scanSdk = new BDAVSDK(context, BDFalxService.getReporter());

        scanType = params.scanType;
        requestId = params.requestId;

        scanPhase = 0;
        errorInfo = null;
        currentFile = null;
        progressRate = 5;

        filesDbPath = this.context.getFilesDir().getPath() + "/avdb";
        cacheDbPath = this.context.getCacheDir() + "/avdb";
        // Creates both database directories up front so they exist when initEngine passes them to
        // scanSdk.init.
        new File(filesDbPath).mkdirs();
        new File(cacheDbPath).mkdirs();

        // If no device id hash is available, a random per-task MD5 is used instead, so bundle ids
        // then differ from one task to the next.
        deviceHash = BDUtils.optDeviceIdMd5(this.context, true);
        if (TextUtils.isEmpty(deviceHash)) {
            deviceHash = BDHashing.make_hash("MD5", UUID.randomUUID().toString(), false);
        }
        this.telemetryMetadata = params.telemetryMetadata;
        this.debugLogging = params.isDebug;
    }

    /**
     * Returns the package names of all apps without FLAG_SYSTEM, or null if the query throws;
     * callers turn null into error -319.
     */
    private ArrayList<String> listUserPackages() {
        ArrayList<String> userPackages = new ArrayList<>();
        try {
            PackageManager mPackageManager = context.getPackageManager();
            List<ApplicationInfo> apps = mPackageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo app : apps) {
                if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    continue;
                }
                userPackages.add(app.packageName);
            }
        } catch (Exception e) {
            return null;
        }
        return userPackages;
    }

    /**
     * Engine callback that must return one reply per request; a reply is sent for every request
     * even when no network call is made.
     */
    @Override
    public byte[][] queryBatch(byte[][] requestsInfo, byte[] token) {
        // After an abort, empty replies sized to the request count are returned without querying.
        if (scanPhase == REASON_ABORT_FROM_SERVER) {
            log(LogLevel.INFO, "aborted scan. ignoring other nimbus requests");
            return new byte[requestsInfo.length][0];
        }

        // On cancel, the engine is stopped and the same empty replies are returned.
        if (isCancelled()) {
            stopScanSdk();
            return new byte[requestsInfo.length][0];
        }
        byte[] token_bytes = CloudClient.getProductToken().getBytes();
        // Records only the first call, as milliseconds since scanStartTime.
        if (firstRequestTime == 0) {
            firstRequestTime = SystemClock.elapsedRealtime() - scanStartTime;
        }
        log(LogLevel.DEBUG, "requestInfo from " + new String(token_bytes));

        long startTime = SystemClock.elapsedRealtime();
        CloudResponse response = CloudClient.queryCloud(context, requestsInfo, token_bytes, CloudClient.getUserAgent(context));
        long requestDuration = SystemClock.elapsedRealtime() - startTime;
        queryTime += requestDuration;
        log(LogLevel.DEBUG, "cloud request took " + requestDuration + "ms for " + requestsInfo.length + " requests");

        bytesSent += response.bytesSent;
        bytesReceived += response.bytesReceived;

        // Any status other than 200 stops the engine, stores the status and message in errorInfo
        // and marks the abort phase, which makes doInBackground return only the error entry.
        if (response.statusCode != 200) {
            log(LogLevel.DEBUG, "aborting scan because of error(" + response.statusCode + "): " + response.message);
            stopScanSdk();
            errorInfo = new ResultInfo();
            errorInfo.result = response.statusCode;
            errorInfo.sThreatName = response.message;

            scanPhase = REASON_ABORT_FROM_SERVER;
            // Writes the packed request to badbuff.bin in the files directory, replacing any
            // earlier dump; write failures are only logged.
            FileOutputStream fos = null;
            try {
                byte[] request = CloudPacker.packMessages(token_bytes, requestsInfo);
                String filename = new File(context.getFilesDir(), "badbuff.bin").getPath();
                log(LogLevel.DEBUG, "writing " + request.length + " bytes of bad buffer to file: " + filename);
                fos = new FileOutputStream(filename);
                fos.write(request);
                fos.flush();
            } catch (IOException e) {
                log(LogLevel.ERROR, Log.getStackTraceString(e));
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        log(LogLevel.ERROR, "IOException: " + Log.getStackTraceString(e));
                    }
                }
            }
        }

        // The response is returned as received; the abort only affects later callbacks and later
        // phases.
        return response.responses;
    }

    /**
     * Adds a placeholder entry (result -315) for a standalone APK; reportResult overwrites it when
     * the engine reports that path, and a repeated path replaces the earlier entry.
     */
    public final void addUnscannedApk(String path) {
        ResultInfo info = new ResultInfo();
        info.sPackage = path;
        info.sPath = path;
        info.result = -315;
        info.sThreatName = "not scanned or bad result, so, NO VERDICT";
        apkResults.put(path, info);
    }

    /**
     * Builds the placeholder entry for an installed package and the entries for its splits. The
     * result is -315 when the package is installed and -301 otherwise. The entry is keyed by the
     * APK path, or by EMPTY_TOKEN when no path is found.
     */
    public final void addInstalledPackageResult(String packageName) {
        ResultInfo info = new ResultInfo();
        info.sPackage = packageName;
        info.result = Utils.isAppInstalled(context, packageName)
                ? -315
                : -301;
        info.sThreatName = "not scanned or bad result, so, NO VERDICT";
        String path = Utils.getApkPathFromPackageName(context, packageName);
        PackageInfo pInfo = Utils.getPackageInfo(context, packageName);
        ApplicationInfo aInfo = pInfo != null ? pInfo.applicationInfo : null;
        // Uses the long version code on API 28 and up and versionCode below that; without package
        // info a random UUID is used, so the bundle id is then different on every call.
        String version = pInfo != null
                ? Long.toString(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pInfo.getLongVersionCode() : pInfo.versionCode)
                : UUID.randomUUID().toString();

        // bundleId is the MD5 of deviceHash, version and package name joined as a string, so it is
        // stable for one app version on one device when the device hash is stable.
        info.bundleId = BDHashing.make_hash("MD5", deviceHash + version + packageName, false);

        PackageManager packageManager = context.getPackageManager();
        try {
            info.metaInformation = new JSONObject();
            info.metaInformation.putOpt("is", BDUtils.getInstallSource(context, packageName));
            info.metaInformation.putOpt("it", ScanServerUtils.getInstallTime(packageManager, packageName));
            info.metaInformation.putOpt("ut", ScanServerUtils.getUpdateTime(packageManager, packageName));
            info.metaInformation.putOpt("bid", info.bundleId);

            int validSplits = 0;
            if (aInfo != null) {
                // Each non-empty split path gets its own entry with the parent's package and
                // bundle id and a reparsed copy of the metadata. Because the copy is made before
                // "bsc" is added, splits carry "bid" but never "bsc".
                if (aInfo.splitSourceDirs != null) {
                    for (String split : aInfo.splitSourceDirs) {
                        if (TextUtils.isEmpty(split)) {
                            continue;
                        }
                        validSplits++;
                        ResultInfo splitInfo = new ResultInfo();
                        splitInfo.sPackage = packageName;
                        splitInfo.sPath = split;
                        splitInfo.metaInformation = new JSONObject(info.metaInformation.toString());
                        splitInfo.bundleId = info.bundleId;
                        splitResults.put(split, splitInfo);
                        splitParentPaths.put(split, path);
                    }
                }
            }
            // Example: an app with two splits keeps "bid" and gets "bsc"=2; an app with no splits
            // has "bid" removed and gets no "bsc".
            if (validSplits > 0) {
                info.metaInformation.putOpt("bsc", validSplits);
            } else {
                info.metaInformation.remove("bid");
            }
        } catch (JSONException e) {
        }

        if (path == null) {
            path = EMPTY_TOKEN;
        }
        info.sPath = path;

        appResults.put(path, info);
    }

    /**
     * Placeholder (-305) for a requested path that does not exist; it goes into the result map but
     * is never sent to the engine.
     */
    public final void addMissingFileResult(String path) {
        ResultInfo info = new ResultInfo();
        info.sPackage = path;
        info.sPath = path;
        info.result = -305;
        info.sThreatName = "not scanned or bad result, so, NO VERDICT";
        missingFileResults.put(path, info);
    }

    /**
     * Ranks two verdicts; a positive return means lhs should win. Order from low to high: null,
     * negative results, clean (0), positive codes; forceFinalDetection outranks all of these. The
     * split merge uses this to decide whether a split's verdict replaces its app's.
     */
    public int compareResults(ResultInfo lhs, ResultInfo rhs) {
        if (lhs == null) {
            return rhs == null ? 0 : -1;
        }
        if (rhs == null) {
            return 1;
        }

        if (lhs.forceFinalDetection != rhs.forceFinalDetection) {
            return lhs.forceFinalDetection ? 1 : -1;
        }

        // lhs is an error
        if (lhs.result < 0) {
            return rhs.result < 0 ? 0 : -1;
        }

        // rhs is an error
        if (rhs.result < 0) {
            return 1;
        }

        // different results: a clean result ranks lowest
        if (lhs.result != rhs.result) {
            if (lhs.result == 0) {
                return -1;
            }
            if (rhs.result == 0) {
                return 1;
            }

            // Among positive codes the smaller code ranks higher: lhs 3 against rhs 5 gives 5 - 3
            // = 2, so lhs wins.
            return rhs.result - lhs.result;
        }

        // same result: compare threat names
        if (TextUtils.isEmpty(lhs.sThreatName)) {
            return TextUtils.isEmpty(rhs.sThreatName) ? 0 : -1;
        }
        if (TextUtils.isEmpty(rhs.sThreatName)) {
            return 1;
        }

        // Names are compared in reverse: lhs "A" against rhs "B" gives "B".compareTo("A") = 1, so
        // lhs ranks higher.
        return rhs.sThreatName.compareTo(lhs.sThreatName);
    }

    /**
     * Replaces everything in resultMap with one "error" entry holding the code; resultMap must
     * already exist, which doInBackground ensures before calling it.
     */
    public final HashMap<String, ResultInfo> errorResult(int error) {
        resultMap.clear();
        errorInfo = new ResultInfo();
        errorInfo.result = error;
        resultMap.put("error", errorInfo);
        return resultMap;
    }

    /**
     * Runs the whole scan on the task's worker thread. It returns the result map, a map with only
     * an "error" entry, or null on cancel or legacy fallback; onPostExecute ignores null.
     */
    @Override
    public HashMap<String, ResultInfo> doInBackground(String... paths) {
        scanStartTime = SystemClock.elapsedRealtime();
        bytesSent = 0;
        bytesReceived = 0;
        resultMap = new LinkedHashMap<>();

        log(LogLevel.DEBUG, "searching for apks to scan");
        // Chooses what to scan: 1 is one package name in paths[0], 2 and 7 are one APK path, 3 is
        // all user apps, 4 is mounted storage, 5 is both, and 6 is the given paths, each sorted by
        // collectScanPaths. Any other type adds nothing.
        switch (scanType) {
            case 1:
                addInstalledPackageResult(paths[0]);
                break;
            case 2:
            case 7:
                 addUnscannedApk(paths[0]);
                 break;
            case 3: {
                ArrayList<String> packages = listUserPackages();
                if (packages == null) {
                    // Same outcome as errorResult(-319).
                    resultMap.clear();
                    errorInfo = new ResultInfo();
                    errorInfo.result = -319;
                    resultMap.put("error", errorInfo);
                    return resultMap;
                }
                collectScanPaths(packages);
            }
                break;
            case 4: {
                // Storage scans need storage permission (error -318) and a media access mode other
                // than 3 (error -310).
                if (!Utils.hasStoragePermission(context)) {
                    return errorResult(-318);
                }
                if (Utils.getMediaAccess() == 3) {
                    return errorResult(-310);
                }
                List<String> paths2 = Scanner.getAllMountedPaths();
                collectScanPaths(paths2);
            }
                break;
            case 5: {
                ArrayList<String> packages = listUserPackages();
                if (packages == null) {
                    resultMap.clear();
                    errorInfo = new ResultInfo();
                    errorInfo.result = -319;
                    resultMap.put("error", errorInfo);
                    return resultMap;
                }
                collectScanPaths(packages);
                collectScanPaths(Scanner.getAllMountedPaths());
            }
                break;
            case 6:
                Collection<String> packages = Arrays.asList(paths);
                collectScanPaths(packages);
                break;
        }

        // Order fixes the LinkedHashMap order: apps, then missing files, then APKs. An APK path
        // that is already an installed app or a split is dropped from apkResults, so it is scanned
        // only once, in the installed phase.
        resultMap.putAll(appResults);
        resultMap.putAll(missingFileResults);
        for (String path : appResults.keySet()) {
            apkResults.remove(path);
        }
        for (String path : splitResults.keySet()) {
            apkResults.remove(path);
        }
        resultMap.putAll(apkResults);

        // Taken before splits are added to resultMap, so split files get index -1 in scanProgress.
        orderedPaths = new ArrayList<>(resultMap.keySet());
        listingTime = SystemClock.elapsedRealtime() - scanStartTime;
        if (isCancelled()) {
            return null;
        }

        // Any failure to start the engine, Error or Exception, sends the listed entries to the
        // legacy scanner and ends the task with null.
        try {
            log(LogLevel.DEBUG, "trying to init engine");
            initEngine();
        } catch (UnsatisfiedLinkError e) {
            log(LogLevel.ERROR, "caught UnsatisfiedLinkError while initializing, reverting to old scanner ");
            log(LogLevel.ERROR, Log.getStackTraceString(e));
            revertToLegacyScanner(e, resultMap);
            return null;
        } catch (BDAVException e) {
            log(LogLevel.DEBUG, "caught BDAVException(" + e.getCode() + ") while initializing, reverting to old scanner ");
            log(LogLevel.ERROR, Log.getStackTraceString(e));
            revertToLegacyScanner(e, resultMap);
            return null;
        } catch (Throwable t) {
            log(LogLevel.DEBUG, "caught throwable on init. this is bad so revert to legacy ");
            log(LogLevel.ERROR, Log.getStackTraceString(t));
            revertToLegacyScanner(t, resultMap);
            return null;
        }

        try {
            log(LogLevel.DEBUG, "starting scan with flags=" + scanFlags + " parserLevel=" + parserLevel +
                    " for " + appResults.size() + " apps (" + splitResults.size() + " splits) and " + apkResults.size() + " apks");

            // Paired with persistScanStopped after the installed and split phases; the catch below
            // also calls it so the pair stays balanced on failure.
            ScannerHelper.persistScanStarted(context, scanSdk.getBDCoreVersion());

            if (!appResults.isEmpty()) {
                scanPhase = SCAN_PHASE_INSTALLED;
                // The paths array and the metadata array built from it line up by index when
                // passed to scanAPKs.
                String[] appResultsPath = appResults.keySet().toArray(new String[0]);
                String[] meta = buildMetaInformationArray(appResultsPath);
                JSONObject scanSettings = buildScanSettings(SettingsSource.INSTALLED);
                log(LogLevel.DEBUG, "installedScanSettings: " + scanSettings);
                scanSdk.scanAPKs(appResultsPath, meta, scanSettings.toString(), this);
                log(LogLevel.DEBUG, "base scans done");
            }

            // The split phase runs only if the installed phase was not aborted or cancelled and
            // there were apps to scan.
            if (scanPhase != REASON_ABORT_FROM_SERVER && !isCancelled() && !appResults.isEmpty()) {
                scanPhase = SCAN_PHASE_SPLITS;

                // Keeps only splits whose base app exists in appResults with scanSplits set by
                // reportResult; all others are removed before any split is scanned.
                for (Iterator<String> it = splitResults.keySet().iterator(); it.hasNext(); ) {
                    String splitPath = it.next();
                    String basePath = splitParentPaths.get(splitPath);
                    ResultInfo ri = appResults.get(basePath);
                    if (ri != null && ri.scanSplits) {
                        continue;
                    }
                    it.remove();
                }

                if (!splitResults.isEmpty()) {
                    log(LogLevel.DEBUG, "will scan " + splitResults.size() + " splits");
                    // Splits are added to resultMap for this phase only, so reportResult and
                    // buildMetaInformationArray can find them by path; the finally block takes
                    // them out again even if the scan throws, so they never appear in the returned
                    // map.
                    resultMap.putAll(splitResults);
                    try {
                        String[] splitResultsPath = splitResults.keySet().toArray(new String[0]);
                        String[] meta = buildMetaInformationArray(splitResultsPath);
                        JSONObject scanSettings = buildScanSettings(SettingsSource.INSTALLED);
                        log(LogLevel.DEBUG, "installedScanSettings: " + scanSettings);
                        scanSdk.scanAPKs(splitResultsPath, meta, scanSettings.toString(), this);
                    } finally {
                        resultMap.keySet().removeAll(splitResults.keySet());
                    }
                    log(LogLevel.DEBUG, "splits scan done");

                    // Merges each scanned split back into its app: if the split ranks higher, its
                    // result, name and force flag replace the app's. Example: base clean (0) and
                    // split code 4 gives the app code 4.
                    for (Map.Entry<String, ResultInfo> entry : splitResults.entrySet()) {
                        ResultInfo info = entry.getValue();
                        String basePath = splitParentPaths.get(entry.getKey());
                        ResultInfo appInfo = appResults.get(basePath);
                        if (appInfo != null && appInfo.scanSplits) {
                            if (compareResults(appInfo, info) < 0) {
                                appInfo.result = info.result;
                                appInfo.sThreatName = info.sThreatName;
                                appInfo.forceFinalDetection = info.forceFinalDetection;
                            }
                        }
                    }
                }
            }

            ScannerHelper.persistScanStopped(context);
            // errorInfo was set by queryBatch when the abort phase was entered; it takes the first
            // app's package and path so the caller can tie the error to an entry.
            if (scanPhase == REASON_ABORT_FROM_SERVER) {
                resultMap.clear();
                if (!appResults.isEmpty()) {
                    ResultInfo info = appResults.values().iterator().next();
                    errorInfo.sPackage = info.sPackage;
                    errorInfo.sPath = info.sPath;
                }
                resultMap.put("error", errorInfo);
                return resultMap;
            }

            if (isCancelled()) {
                return null;
            }

            ScannerHelper.persistScanStarted(context, scanSdk.getBDCoreVersion());

            // The storage phase uses the SD_CARD settings, whose "l" value depends on scanType.
            if (!apkResults.isEmpty()) {
                scanPhase = SCAN_PHASE_SDCARD;
                String[] apkResultsPaths = apkResults.keySet().toArray(new String[0]);
                String[] meta = buildMetaInformationArray(apkResultsPaths);
                JSONObject scanSettings = buildScanSettings(SettingsSource.SD_CARD);
                log(LogLevel.DEBUG, "sdcardScanSettings: " + scanSettings);
                scanSdk.scanAPKs(apkResultsPaths, meta, scanSettings.toString(), this);
            }

            // Covers paths marked legacy in any phase; this blocks until every expected legacy
            // result arrives or its wait times out.
            if (!legacyPackages.isEmpty()) {
                waitForLegacyResults();
            }

            ScannerHelper.persistScanStopped(context);
            if (scanPhase == REASON_ABORT_FROM_SERVER) {
                resultMap.clear();
                resultMap.put("error", errorInfo);
                return resultMap;
            }

        } catch (BDAVException | UnsatisfiedLinkError e) {
            log(LogLevel.DEBUG, "caught " + e.getClass().getSimpleName() + " while scanning, reverting to old scanner");
            log(LogLevel.ERROR, Log.getStackTraceString(e));
            revertToLegacyScanner(e, resultMap);
            ScannerHelper.persistScanStopped(context);
            return null;
        }

        totalTime = SystemClock.elapsedRealtime() - scanStartTime;
        log(LogLevel.DEBUG, "totalTime = " + totalTime + "ms");
        log(LogLevel.DEBUG, "listingFiles = " + listingTime + "ms");
        log(LogLevel.DEBUG, "firstNimbusRequest = " + firstRequestTime + "ms");
        log(LogLevel.DEBUG, "timeSpentQuerying = " + queryTime + "ms");
        log(LogLevel.DEBUG, "totalBytesSent = " + bytesSent + ", total received = " + bytesReceived);
        log(LogLevel.DEBUG, "database check time = " + dbCheckTime + "ms");
        log(LogLevel.DEBUG, "engineLoadTime = " + engineLoadTime + "ms");

        return resultMap;
    }

    /**
     * Sorts each entry into one of four outcomes. An entry without '/' is an installed package,
     * reported with throttled progress. A missing path gets a missing-file entry. An existing file
     * ending in .apk (any case) is queued as an APK, and a directory is walked for APKs. Other
     * files are ignored.
     */
    public final void collectScanPaths(Collection<String> listPaths) {
        ArrayList<String> filesToScan = new ArrayList<>();
        ArrayList<File> packageDirs = new ArrayList<>();

        for (String path : listPaths) {
            if (path == null) {
                // The replacement key contains '/', so a null entry goes through the file-system
                // checks.
                path = EMPTY_TOKEN;
            }
            if (-1 == path.indexOf('/')) {   // path is a packageName, not a path in file system
                long currentTime = SystemClock.elapsedRealtime();
                // Example with the 300 ms gap: after a publish at 1000 ms, the next publish can
                // happen only after 1300 ms; packages in between are still added, only without
                // progress.
                if (currentTime - lastProgressTime > PROGRESS_MIN_INTERVAL) {
                    BDUtils.logToFirebase(BDFalxService.getReporter(),
                            String.format(Locale.ENGLISH,
                                    "FalxScanningThread reqId %d, progressType %d, package %s, progress %d",
                                    requestId, SCAN_PROGRESS_PACKAGE, path, -1));
                    publishProgress(SCAN_PROGRESS_PACKAGE, path, -1, 0);
                    lastProgressTime = currentTime;
                }
                addInstalledPackageResult(path);
                continue;
            }

            File fpath = new File(path);
            if (!fpath.exists()) {
                addMissingFileResult(path);
                continue;
            }
            if (fpath.isFile()) {
                if (fpath.getName().toLowerCase(Locale.ENGLISH).endsWith(".apk")) {
                    filesToScan.add(path);
                }
                continue;
            }
            if (fpath.isDirectory()) {
                packageDirs.add(fpath);
            }
        }

        // A null return (cancel during the walk) adds nothing from directories, but explicitly
        // listed APK files are still queued.
        Collection<String> discoveredApks = findApkFiles(packageDirs);
        if (discoveredApks != null) {
            filesToScan.addAll(discoveredApks);
        }

        for (String file : filesToScan) {
            addUnscannedApk(file);
        }
    }

    /**
     * Walks the given directories depth-first on a stack of canonical paths and returns canonical
     * paths of every file ending in .apk. It returns null on null input or on cancel. A directory
     * is skipped if it is already processed or waiting, which stops loops through symlinks.
     */
    @SuppressLint("DefaultLocale")
    public final Collection<String> findApkFiles(Collection<File> collectedDirs) {
        if (collectedDirs == null) {
            return null;
        }
        Set<String> apkFiles = new HashSet<>();
        Set<String> processedDirs = new HashSet<>();

        Stack<String> remainingDirs = new Stack<>();
        for (File packageDir : collectedDirs) {
            try {
                // A root whose canonical path cannot be resolved is logged and left out.
                remainingDirs.add(packageDir.getCanonicalPath());
            } catch (IOException e) {
                log(LogLevel.ERROR, "ScanSDK - Scanner - getAPKsFromDir: " + e);
            }
        }

        while (!remainingDirs.empty()) {
            if (isCancelled()) {
                return null;
            }
            String path = remainingDirs.pop();
            processedDirs.add(path);
            File directory = new File(path);
            if (!directory.exists()) {
                continue;
            }
            // list() returns null for unreadable directories, which are skipped.
            String[] files = directory.list();
            if (files == null) {
                continue;
            }
            for (String fileName : files) {
                try {
                    if (isCancelled()) {
                        return null;
                    }
                    File curFile = new File(path, fileName);
                    String absolutePath = curFile.getCanonicalPath();
                    // That exact canonical path is never visited.
                    if (absolutePath.equals("/storage/emulated/legacy")) {
                        continue;
                    }
                    if (!curFile.exists()) {
                        continue;
                    }

                    long currentTime = SystemClock.elapsedRealtime();
                    if (currentTime - lastProgressTime > PROGRESS_MIN_INTERVAL) {
                        BDUtils.logToFirebase(BDFalxService.getReporter(),
                                String.format("FalxScanningThread reqId %d, progressType %d, package %s, progress %d",
                                        requestId, SCAN_PROGRESS_PACKAGE, absolutePath, -1));
                        publishProgress(SCAN_PROGRESS_PACKAGE, absolutePath, -1, 0);
                        lastProgressTime = currentTime;
                    }

                    if (curFile.isDirectory()) {
                        // Stack.contains is a linear search, so the check grows with the number of
                        // waiting directories.
                        if (!processedDirs.contains(absolutePath) && !remainingDirs.contains(absolutePath)) {
                            remainingDirs.push(absolutePath);
                        }
                    } else {
                        if (curFile.getName().toLowerCase(Locale.ENGLISH).endsWith(".apk")) {
                            // A Set, so an APK reached through several paths that resolve to the
                            // same canonical path is counted once.
                            apkFiles.add(absolutePath);
                        }
                    }
                } catch (IOException e) {
                    log(LogLevel.ERROR, "ScanSDK - Scanner - getAPKsFromDir: " + e);
                }
            }
        }

        return apkFiles;
    }

    /**
     * Returns, for each path, its entry's metaInformation as a JSON string, or "{}" when there is
     * no entry or no metadata; output index i always matches paths[i].
     */
    public final String[] buildMetaInformationArray(String[] paths) {
        String empty = new JSONObject().toString();
        String[] payloads = new String[paths.length];
        int index = 0;
        for (String path : paths) {
            ResultInfo ri = resultMap.get(path);
            payloads[index] = null;
            if (ri != null && ri.metaInformation != null) {
                payloads[index] = ri.metaInformation.toString();
            }
            // index is advanced here, so the fallback writes to index - 1, the slot just filled.
            if (payloads[index++] == null) {
                payloads[index - 1] = empty;
            }
        }
        return payloads;
    }

    @Override
    public void onCancelled() {
        log(LogLevel.DEBUG, "cancelling scan with FALX. callback=" + callback);
        if (callback != null) {
            ArrayList<ResultInfo> results = new ArrayList<>();
            ResultInfo info = new ResultInfo();
            info.result = -308;
            results.add(info);
            BDUtils.logToFirebase(BDFalxService.getReporter(),
                    String.format("Scan cancelled for requestId = %d", requestId));
            callback.ResponseScanFinished(results);
            callback.startUpload();
        }
    }

    @Override
    public void onProgressUpdate(Object... values) {
        // process result package (int, String, int, int)
        // values: 0->progressType, 1->package, 2->progress, 3->applicationsProgress
        log(LogLevel.DEBUG, "onProgressUpdate " + (String) values[1] + ", percent=" + values[2]);
        if (callback != null) {
            int applicationsProgress = (int) values[3];
            // This total counts apps and APKs but not splits, while scanProgress's percentage also
            // includes splits.
            int totalApplications = appResults.size() + apkResults.size();
            if (progressRate == 0) {
                callback.ResponseScanInProgress(applicationsProgress, totalApplications);
                callback.ResponseScanInProgress((int) values[0], (String) values[1], (int) values[2]);
            } else {
                long currentRealtime = SystemClock.elapsedRealtime();
                // With progressRate 5 the gap is 1000 / 5 = 200 ms; an update inside that window
                // is dropped, not delayed, so the UI may miss intermediate states.
                if (currentRealtime - lastUiUpdateTime >= 1000 / progressRate) {
                    callback.ResponseScanInProgress(applicationsProgress, totalApplications);
                    callback.ResponseScanInProgress((int) values[0], (String) values[1], (int) values[2]);
                    lastUiUpdateTime = currentRealtime;
                }
            }
        }
    }

    /**
     * Builds the settings JSON given to scanAPKs: flags, parser level, device hash "d", the "l"
     * value for the phase and, when present, the telemetry object under "tm".
     */
    public final JSONObject buildScanSettings(SettingsSource location) {
        JSONObject settings = new JSONObject();
        try {
            settings.put("scanFlags", scanFlags);
            settings.put("parserLevel", parserLevel);
            settings.put("d", BDUtils.optDeviceIdMd5(context, true));
            int l;
            // INSTALLED gives 0; SD_CARD gives 2 for scanType 7 and 1 for any other type.
            switch (location) {
                case INSTALLED:
                    l = 0;
                    break;
                case SD_CARD:
                    l = scanType == 7
                            ? 2 : 1;
                    break;
                default:
                    l = -1;
                    break;
            }
            settings.put("l", l);
            if (telemetryMetadata != null) {
                // If the telemetry string is not valid JSON, the exception is logged and the
                // settings are returned without "tm", keeping the keys already set.
                JSONObject tm = new JSONObject(telemetryMetadata);
                settings.put("tm", tm);
            }
        } catch (JSONException e) {
            log(LogLevel.ERROR, Log.getStackTraceString(e));
        }

        return settings;
    }

    /**
     * Loads the engine modules and then the SDK databases from the two avdb directories;
     * engineLoadTime covers both. Link and SDK errors propagate to doInBackground, which falls
     * back to the legacy scanner.
     */
    public final void initEngine() throws UnsatisfiedLinkError, BDAVException {
        long start = SystemClock.elapsedRealtime();
        dbCheckTime = SystemClock.elapsedRealtime() - start;

        start = SystemClock.elapsedRealtime();
        Module.Factory.initializeModules();
        scanSdk.init(filesDbPath, cacheDbPath);

        engineLoadTime = SystemClock.elapsedRealtime() - start;
    }

    /**
     * Writes to logcat under LOG_TAG at the matching level, only when debugLogging is on.
     */
    public final void log(LogLevel logLevel, String message) {
        if (debugLogging) {
            if (logLevel == LogLevel.DEBUG) {
                Log.d(LOG_TAG, message);
            } else if (logLevel == LogLevel.ERROR) {
                Log.e(LOG_TAG, message);
            } else if (logLevel == LogLevel.INFO) {
                Log.i(LOG_TAG, message);
            }
        }
    }

    /**
     * Engine callback with one file's result as JSON bytes, decoded with the platform charset. The
     * JSON needs "path" and either "verdict" or "error". Results after an abort or cancel are
     * dropped.
     */
    @Override
    public void reportResult(byte[] res) {
        if (scanPhase == REASON_ABORT_FROM_SERVER || isCancelled()) {
            log(LogLevel.INFO, "aborted scan. ignoring results");
            return;
        }
        String resultString = new String(res);
        log(LogLevel.DEBUG, "result:" + resultString);

        try {
            JSONObject scanResult = new JSONObject(resultString);
            String path = scanResult.optString("path", null);
            if (path == null) {
                log(LogLevel.ERROR, "malformed scan result: " + resultString);
                return;
            }

            // Only current resultMap keys are updated, so split results count only while the split
            // phase has added them.
            ResultInfo info = resultMap.get(path);
            if (info == null) {
                log(LogLevel.DEBUG, "reportResult gave me a bogus path");
                return;
            }

            JSONObject verdict = scanResult.optJSONObject("verdict");
            // With no verdict the entry is marked -302 and takes the error message if there is
            // one; the name keeps its placeholder when there is no error object.
            if (verdict == null) {
                info.result = -302;
                JSONObject error = scanResult.optJSONObject("error");
                if (error != null) {
                    info.sThreatName = error.optString("message", "malformed scan result");
                }
                return;
            }
            // A legacy verdict leaves the placeholder in place and queues the path for
            // waitForLegacyResults.
            boolean isLegacyScan = verdict.optBoolean("legacy", false);
            if (isLegacyScan) {
                log(LogLevel.DEBUG, path + " is for LEGACY SCAN");
                legacyPackages.add(path);
                return;
            }

            // A missing code defaults to 255 before conversion.
            info.result = ScanServerUtils.convertToScanStatus(verdict.optInt("code", 255));
            info.sThreatName = verdict.optString("message", "malformed scan result");
            if (verdict.has("snd")) {
                log(LogLevel.DEBUG, "you've got mail to send");
            }
            info.snd = verdict.optInt("snd", 0) == 1;
            // "splits" decides whether the split phase scans this app's splits, and "tromf" sets
            // the flag that compareResults ranks above everything else.
            info.scanSplits = verdict.optBoolean("splits", false);
            info.forceFinalDetection = verdict.optBoolean("tromf", false);

            callback.addUploadRecord(info);
        } catch (JSONException e) {
            log(LogLevel.ERROR, "exception in reportResult, resultString=" + resultString);
            log(LogLevel.ERROR, Log.getStackTraceString(e));
        }
    }

    /**
     * Receives a legacy scanner result for waitForLegacyResults. put blocks while the queue is
     * full (capacity is the number of legacy paths). Before the queue exists, the result is not
     * stored and an exception is sent to the reporter instead.
     */
    public void queueLegacyResult(@NonNull ResultInfo info) {
        try {
            if (legacyResultsQueue != null) {
                legacyResultsQueue.put(info);
            } else {
                BDUtils.reportToFirebase(BDFalxService.getReporter(), new NullPointerException(
                        "mLegacyResultsQueue is null - Attempt to invoke interface method " +
                        "'void java.util.concurrent.BlockingQueue.put(java.lang.Object)' on a null object reference"));
            }
        } catch (InterruptedException e) {
            log(LogLevel.ERROR, "Thread interrupted while putting result info");
        }
    }

    @Override
    public void scanProgress(String scanId, String currentFile, int progressPercent) {
        // On cancel the engine is told to stop, but this callback still goes on to publish
        // progress.
        if (isCancelled()) {
            stopScanSdk();
        }
        if (scanPhase == REASON_ABORT_FROM_SERVER) {
            log(LogLevel.INFO, "aborted scan. ignoring other progress callbacks");
            return;
        }

        int totalApplications = appResults.size() + splitResults.size() + apkResults.size();
        // Clamped to 1 so the division below cannot divide by zero when nothing was listed.
        totalApplications = Math.max(totalApplications, 1);
        // Paths missing from orderedPaths, such as splits, give indexOf -1 and therefore 0.
        int applicationsProgress = orderedPaths.indexOf(currentFile) + 1;

        // earlier phases count as fully done, the current one by its percentage
        float totalProgress = 0.0f;
        // Example: 4 apps, 2 splits and 4 APKs make 10. In the split phase at 50%, 100 × 4 + 50 ×
        // 2 = 500, and 500 / 10 = 50 overall.
        switch (scanPhase) {
            case SCAN_PHASE_INSTALLED:
                totalProgress += progressPercent * appResults.size();
                break;
            case SCAN_PHASE_SPLITS:
                totalProgress += 100 * appResults.size();
                totalProgress += progressPercent * splitResults.size();
                break;
            default:
                totalProgress += 100 * appResults.size();
                totalProgress += 100 * splitResults.size();
                totalProgress += progressPercent * apkResults.size();
                break;
        }
        totalProgress /= totalApplications;

        highestProgressIndex = Math.max(highestProgressIndex, applicationsProgress);
        ResultInfo ri = resultMap.get(currentFile);
        if (ri != null) {
            BDUtils.logToFirebase(BDFalxService.getReporter(),
                    String.format(Locale.ENGLISH,
                            "FalxScanningThread reqId %d, progressType %d, package %s, progress %d",
                            requestId, SCAN_PROGRESS_FULL, ri.sPackage, (int) totalProgress));
            publishProgress(SCAN_PROGRESS_FULL, ri.sPackage, (int) totalProgress, highestProgressIndex);
        }
        // Stored so that if the engine fails next, revertToLegacyScanner can hash the file it was
        // working on.
        this.currentFile = currentFile;
        log(LogLevel.DEBUG, "scanProgress file=" + currentFile + ", percent=" + progressPercent + ", total=" + totalProgress);
    }

    @Override
    public void onPostExecute(HashMap<String, ResultInfo> result) {
        if (result != null && callback != null) {
            BDUtils.logToFirebase(BDFalxService.getReporter(),
                    String.format("Scan finished for requestId = %d", requestId));
            callback.ResponseScanFinished(new ArrayList<>(result.values()));
            callback.startUpload();
        }
    }

    /**
     * Reports the fallback synchronously with the engine version, the error and the MD5 of the
     * file being scanned, if any. It then gives the callback each entry's sPackage, which is a
     * package name for installed apps and the path for APK and missing-file entries.
     */
    public final void revertToLegacyScanner(Throwable throwable, LinkedHashMap<String, ResultInfo> resultMap) {
        log(LogLevel.DEBUG, "reverting to LEGACY scanner on error. saving decision for future scans.");
        String fileMd5 = null;
        if (currentFile != null) {
            fileMd5 = BDHashing.file_md5(currentFile);
            log(LogLevel.DEBUG, "Revert on file: " + currentFile + " with md5: " + fileMd5);
            currentFile = null;
        }
        ScannerHelper.reportFallbackSync(context, scanSdk.getBDCoreVersion(), throwable, fileMd5, BDFalxService.getReporter());
        ArrayList<String> packages = new ArrayList<>(resultMap.size());
        for (ResultInfo info : resultMap.values()) {
            packages.add(info.sPackage);
        }
        callback.revertScanner(throwable, fileMd5, packages, scanType);
    }

    /**
     * The queue is created before callback.legacyScan so results produced during that call have
     * somewhere to go; its capacity equals the number of paths requested.
     */
    public final void waitForLegacyResults() {
        legacyResultsQueue = new ArrayBlockingQueue<>(legacyPackages.size());
        callback.legacyScan(legacyPackages);

        int toReceive = legacyPackages.size();
        log(LogLevel.DEBUG, "mPackagesToRevertV2 is not empty ! toReceive = " + toReceive);
        int received = 0;
        int timedOut = 0;
        // Each slot waits up to 180 seconds, so N packages can block this thread for N × 180
        // seconds. A timeout still counts as received (and as timed out); an interrupt retries
        // the same slot.
        while (received < toReceive) {
            try {
                ResultInfo result = legacyResultsQueue.poll(180L, TimeUnit.SECONDS);
                if (result != null) {
                    // Each result is matched to a resultMap key through its sPackage; a result
                    // with no matching key is counted but changes nothing.
                    ResultInfo existingResult = resultMap.get(result.sPackage);
                    if (existingResult != null) {
                        // A 0 result is normalised to the name "clean"; any other result keeps its
                        // own name, or the malformed-result text if it has none.
                        if (result.result == 0) {
                            existingResult.sThreatName = "clean";
                            existingResult.result = 0;
                        } else {
                            existingResult.sThreatName = ObjectUtils.firstNonNull(result.sThreatName, "malformed scan result");
                            existingResult.result = result.result;
                        }
                        log(LogLevel.DEBUG, "Receive from legacy scan v2: " + existingResult);
                    }
                } else {
                    timedOut++;
                }
                received++;
            } catch (InterruptedException e) {
                log(LogLevel.ERROR, "Thread interrupted while taking result info");
            }
        }
        // Only runs if some waits timed out; the reported count excludes them, e.g. 3 expected
        // with 1 timeout reports received = 2.
        if (timedOut > 0) {
            BDUtils.logToFirebase(BDFalxService.getReporter(),
                    "scan legacy finished after timeout: received = " + (received - timedOut) + " toReceive = " + toReceive);
        }
        log(LogLevel.DEBUG, "Processed all legacy responses");
    }

    /**
     * Asks the engine to stop if it exists; a BDAVException is only logged, so callers carry on as
     * normal.
     */
    public final void stopScanSdk() {
        try {
            if (scanSdk != null) {
                scanSdk.stopScan();
            }
        } catch (BDAVException e) {
            log(LogLevel.ERROR, Log.getStackTraceString(e));
        }
    }
}
