package com.lantavia.scanner.server;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/** Helpers of the scan service. */
public final class ScanServerUtils {
    private ScanServerUtils() {
    }

    /**
     * Engine verdict code to ResultInfo.result: 0 clean, 1 malware, 2/4/8 the other threat kinds
     * pass through; anything else (255 when the engine gave none) is -302, no verdict.
     */
    public static int convertToScanStatus(int code) {
        switch (code) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 8:
                return code;
            default:
                return -302;
        }
    }

    /** First install time in ms, or null when the package is unknown. */
    public static Long getInstallTime(PackageManager packageManager, String packageName) {
        PackageInfo info = packageInfo(packageManager, packageName);
        return info != null ? info.firstInstallTime : null;
    }

    /** Last update time in ms, or null when the package is unknown. */
    public static Long getUpdateTime(PackageManager packageManager, String packageName) {
        PackageInfo info = packageInfo(packageManager, packageName);
        return info != null ? info.lastUpdateTime : null;
    }

    private static PackageInfo packageInfo(PackageManager packageManager, String packageName) {
        try {
            return packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }
}
