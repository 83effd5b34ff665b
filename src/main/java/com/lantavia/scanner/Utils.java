package com.lantavia.scanner;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * Helpers of the scanner: permissions, package look-ups, network and battery state, and the
 * notification the scan workers run under.
 */
public final class Utils {
    public static final String PERMANENT_CHANNEL_ID = "scanner_permanent";

    /** Media access levels returned by getMediaAccess. */
    public static final int MEDIA_ACCESS_FULL = 1;
    public static final int MEDIA_ACCESS_ALL_FILES = 2;
    public static final int MEDIA_ACCESS_NONE = 3;

    private Utils() {
    }

    public static NotificationCompat.Builder getPermanentNotificationBuilder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(PERMANENT_CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(PERMANENT_CHANNEL_ID,
                        "Scan", NotificationManager.IMPORTANCE_LOW));
            }
        }
        int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.stat_sys_warning;
        return new NotificationCompat.Builder(context, PERMANENT_CHANNEL_ID)
                .setSmallIcon(icon)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW);
    }

    /**
     * On Android 11 and later all-files access or the storage read permission; before, the storage
     * read permission. A storage scan on Android 11 and later also needs all-files access
     * (getMediaAccess).
     */
    public static boolean hasStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager()
                    || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /** MEDIA_ACCESS_NONE on Android 11+ without all-files access, which a storage scan refuses. */
    public static int getMediaAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager() ? MEDIA_ACCESS_ALL_FILES : MEDIA_ACCESS_NONE;
        }
        return MEDIA_ACCESS_FULL;
    }

    /** The base APK path of an installed package, or null when it is not installed. */
    public static String getApkPathFromPackageName(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return info.sourceDir;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return getPackageInfo(context, packageName) != null;
    }

    public static PackageInfo getPackageInfo(Context context, String packageName) {
        if (packageName == null) return null;
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }

    public static boolean isNetworkNotMetered(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.getActiveNetwork() != null && !cm.isActiveNetworkMetered();
    }

    public static boolean isBatteryCharged(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) return false;
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }
}
