package com.lantavia.scanner;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import androidx.annotation.NonNull;

import com.bd.android.shared.SharedUtils;
import com.bd.android.shared.crash.ICrashReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Entry point of the scan engine for the app: one instance per process, built by initialize. It
 * holds the ScanController that sends the scans and answers the background workers' settings.
 */
public class Scanner {
    private static volatile Scanner instance;
    private static Context appContext;

    private final Context context;
    private final ScanController scanController;
    /** Last known storage permission, so a later grant can restart the file watchers. */
    private boolean storagePermissionLastState;

    private Scanner(Context context) {
        this.context = context;
        com.lantavia.scanner.katastif.DBKatastifAdapter.create(context);
        scanController = new ScanController(context);
    }

    /** Builds the instance once; later calls do nothing. */
    public static synchronized void initialize(@NonNull Context context) {
        if (instance == null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            instance = new Scanner(appContext);
        }
    }

    /** @throws IllegalStateException before initialize. */
    public static Scanner getInstance() {
        Scanner scanner = instance;
        if (scanner == null) throw new IllegalStateException("Scanner.initialize was not called");
        return scanner;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /** Roots of the mounted storage volumes (primary storage first). */
    public static List<String> getAllMountedPaths() {
        List<String> paths = new ArrayList<>();
        Context ctx = appContext;
        if (ctx != null) {
            StorageManager sm = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
            if (sm != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                for (StorageVolume volume : sm.getStorageVolumes()) {
                    File dir = volume.getDirectory();
                    if (dir != null && Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                        paths.add(dir.getPath());
                    }
                }
            }
        }
        if (paths.isEmpty() && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            paths.add(Environment.getExternalStorageDirectory().getPath());
        }
        return paths;
    }

    public ICrashReporter getCrashReporter() {
        return SharedUtils.getCrashReporter();
    }

    public ScanController getScanController() {
        return scanController;
    }

    public boolean getOnDownloadScanStatus() {
        return ScanSettings.getInstance(context).getOnDownloadStatus();
    }

    public void setOnDownloadScanStatus(boolean status) {
        ScanSettings.getInstance(context).setOnDownloadStatus(status);
    }

    public boolean GetOnInstallScanStatus() {
        return ScanSettings.getInstance(context).getOnInstallStatus();
    }

    public void SetOnInstallScanStatus(boolean status) {
        ScanSettings.getInstance(context).setOnInstallStatus(status);
    }

    public boolean GetOnMountScanStatus() {
        return ScanSettings.getInstance(context).getOnMountStatus();
    }

    public void SetOnMountScanStatus(boolean status) {
        ScanSettings.getInstance(context).setOnMountStatus(status);
    }

    public boolean getStoragePermissionLastState() {
        return storagePermissionLastState;
    }

    public void setStoragePermissionLastState(boolean state) {
        storagePermissionLastState = state;
    }

    public boolean hasStoragePermission() {
        return Utils.hasStoragePermission(context);
    }

    /** Scans one installed package (on install). */
    public void ScanInstalledPackage(String packageName, IResponseScan listener) {
        scanController.scanPackage(packageName, listener);
    }

    /** Scans one downloaded APK file. */
    public void scanDownloadedPackage(String filePath, IResponseScan listener) {
        scanController.scanSinglePackage(filePath, listener);
    }

    /** Scans the installed apps (on demand). */
    public void ScanInstalledApps(IResponseScan listener) {
        scanController.scanInstalled(listener);
    }

    /** Scans the mounted storage. */
    public void ScanStorage(IResponseScan listener) {
        scanController.scanStorage(listener);
    }

    public void StopScan(IResponseScan listener) {
        scanController.cancelScan(listener);
    }
}
