package app.adfilter;

import android.content.pm.PackageInfo;

import androidx.annotation.NonNull;

import app.context.AppContext;

/**
 * Caches the installed app's version code so the package lookup runs at most once per interval.
 */
public class FacebookVersionCache {
    private static final long CHECK_INTERVAL_MS = 5 * 60 * 1000L; // 5 min

    /**
     * -1 means the package was not found. That result is also cached until the next check.
     */
    public static int cachedVersionCode = -1;
    public static long lastCheckTime;

    public static synchronized int getFacebookVersionCode(@NonNull AppContext appContext) {
        long currentTime = System.currentTimeMillis();
        // lastCheckTime starts at 0, so the first call always performs the lookup.
        if (currentTime - lastCheckTime > CHECK_INTERVAL_MS) {
            lastCheckTime = currentTime;

            PackageInfo packageInfo = appContext.getPackageInfo("com.facebook.katana");
            cachedVersionCode = packageInfo != null ? packageInfo.versionCode : -1;
        }

        return cachedVersionCode;
    }
}
