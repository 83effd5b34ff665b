/*
 * Wraps one private SharedPreferences file of scan flags, timestamps and the last scan duration
 * behind a lazily created singleton. The constructor migrates the SD-mount setting from a legacy
 * preferences file before any getter runs. Each getter supplies a default for a missing key, and
 * each setter writes with apply(). The JSON config is held only in memory and is not saved to the
 * preferences file.
 */
package com.lantavia.scanner;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class ScanSettings {
    /**
     * Created on the first getInstance call; the application context of that first caller is kept
     * for the life of the process.
     */
    public static ScanSettings instance = null;

    // Settings file
    private static final String SCAN_SDK_SETTINGS = "SCAN_SDK_SETTINGS";

    // SD Mount Status key
    private static final String SCAN_SD_MOUNT_STATUS = "SCAN_SD_MOUNT_STATUS";

    // On Download Status key
    private final static String ON_DOWNLOAD_STATUS = "ON_DOWNLOAD_STATUS";

    // On Install Status key
    private final static String ON_INSTALL_STATUS = "ON_INSTALL_STATUS";

    private final static String ON_MOUNT_STATUS = "ON_MOUNT_STATUS";

    private final static String SCAN_AT_BOOT_STATUS = "SCAN_AT_BOOT_STATUS";

    // Upload Status key
    private final static String UPLOAD_STATUS = "UPLOAD_STATUS";

    //Storage scan status
    private final static String STORAGE_SCAN_STATUS = "STORAGE_SCAN_STATUS";

    //Storage permission granted
    private final static String STORAGE_PERMISSION_GRANTED = "STORAGE_PERMISSION_GRANTED";

    //Last time autoscander boot
    private final static String LAST_BOOT_TIMESTAMP = "LAST_BOOT_TIMESTAMP";

    //Duration of the last scan
    private final static String LAST_SCAN_DURATION = "LAST_SCAN_DURATION";


    //LAST_QUERY_SCANNER_TO_USE
    private final static String LAST_QUERY_SCANNER_TO_USE= "LAST_QUERY_SCANNER_TO_USE";


    public Context context = null;
    public SharedPreferences preferences = null;

    // In-memory JSON config
    public JSONObject jsonConfig = null;

    public ScanSettings(Context context) {
        // The application context is stored so the singleton does not hold an activity or service.
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences(SCAN_SDK_SETTINGS, Context.MODE_PRIVATE);
        migrateLegacySettings();
    }

    @NonNull
    public static synchronized ScanSettings getInstance(@NonNull Context context) {
        if (instance == null)
            instance = new ScanSettings(context);
        return instance;
    }

    public long getLastBootTimestamp()
    {
        return preferences.getLong(LAST_BOOT_TIMESTAMP, 0);
    }

    public boolean getOnInstallStatus() {
        return preferences.getBoolean(ON_INSTALL_STATUS, false);
    }

    public boolean getOnMountStatus() {
        return preferences.getBoolean(ON_MOUNT_STATUS, false);
    }

    public boolean getScanAtBootStatus() {
        return preferences.getBoolean(SCAN_AT_BOOT_STATUS, false);
    }

    public final void migrateLegacySettings() {
        String oldSettingsFileName = "LANTAVIA_SETTINGS";
        SharedPreferences oldPreferences = context.getSharedPreferences(oldSettingsFileName, Context.MODE_PRIVATE);

        // Runs only while the legacy key exists; removing it below makes the migration happen at
        // most once.
        if (oldPreferences != null && oldPreferences.contains(SCAN_SD_MOUNT_STATUS)) {
            String mountStatus = oldPreferences.getString(SCAN_SD_MOUNT_STATUS, "");
            // Only the exact value "OFF" disables mount scanning; any other stored value turns it
            // on, and install scanning is always turned on by the migration.
            if(mountStatus.equals("OFF"))
                setOnMountStatus(false);
            else
                setOnMountStatus(true);
            setOnInstallStatus(true);

            // Clear old setting
            oldPreferences.edit().remove(SCAN_SD_MOUNT_STATUS).apply();
        }
    }


    public void setOnInstallStatus(boolean status) {
        // apply() writes to disk in the background; the new value is visible to the getters
        // immediately.
        preferences.edit().putBoolean(ON_INSTALL_STATUS, status).apply();
    }

    public void setOnMountStatus(boolean status) {
        preferences.edit().putBoolean(ON_MOUNT_STATUS, status).apply();
    }

    public void setScanAtBootStatus(boolean status) {
        preferences.edit().putBoolean(SCAN_AT_BOOT_STATUS, status).apply();
    }

    public JSONObject getJsonConfig() {
        return jsonConfig;
    }

    public long getLastQueryScanner() {
        return preferences.getLong(LAST_QUERY_SCANNER_TO_USE,0);
    }

    public long getLastScanDuration() {
        // -1 marks that no duration has been recorded; ScanController treats any value not above 0
        // as unknown and starts no progress timer.
        return preferences.getLong(LAST_SCAN_DURATION, -1);
    }

    public boolean getOnDownloadStatus() {
        return preferences.getBoolean(ON_DOWNLOAD_STATUS, false);
    }

    public boolean getStorageScanStatus() {
        // Unlike the other flags, storage scanning defaults to enabled when never set.
        return preferences.getBoolean(STORAGE_SCAN_STATUS, true);
    }

    public boolean getStoragePermissionGranted() {
        return preferences.getBoolean(STORAGE_PERMISSION_GRANTED, false);
    }

    public boolean getUploadStatus() {
        return preferences.getBoolean(UPLOAD_STATUS, false);
    }

    public void setJsonConfig(JSONObject jsonConfig) {
        this.jsonConfig = jsonConfig;
    }

    public void setLastBootTimestamp(long bootTimestamp) {
        preferences.edit().putLong(LAST_BOOT_TIMESTAMP, bootTimestamp).apply();
    }

    public void setLastQueryScanner(long timestamp) {
        preferences.edit().putLong(LAST_QUERY_SCANNER_TO_USE, timestamp).apply();
    }

    public void setLastScanDuration(long duration) {
        preferences.edit().putLong(LAST_SCAN_DURATION, duration).apply();
    }

    public void setOnDownloadStatus(boolean status) {
        preferences.edit().putBoolean(ON_DOWNLOAD_STATUS, status).apply();
    }

    public void setStorageScanStatus(boolean status) {
        preferences.edit().putBoolean(STORAGE_SCAN_STATUS, status).apply();
    }


    public void setStoragePermissionGranted(boolean granted) {
        preferences.edit().putBoolean(STORAGE_PERMISSION_GRANTED, granted).apply();
    }

    public void setUploadStatus(boolean status) {
        preferences.edit().putBoolean(UPLOAD_STATUS, status).apply();
    }
}
