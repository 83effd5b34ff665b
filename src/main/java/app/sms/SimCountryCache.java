package app.sms;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import java.util.concurrent.ConcurrentHashMap;

import app.context.AppContext;
import app.errors.ExceptionReporter;

/**
 * Caches network country ISO codes per SIM index, with key -1 for the default network, plus the
 * SIM country. All values are upper-cased.
 */
public class SimCountryCache {
    public static final ConcurrentHashMap<Integer, String> isoByIndex = new ConcurrentHashMap<>();

    public static String simIso = null;
    public static long lastRefresh = 0;

    public static String getCountryIso(Integer simIndex) {
        refresh(simIndex);
        // A null index reads the default network entry stored under -1.
        return isoByIndex.get(simIndex != null ? simIndex : -1);
    }

    public static String getSimCountryIso() {
        refresh(null);
        return simIso;
    }

    public static boolean hasTelephony() {
        PackageManager pm = AppContext.requireInstance().getPackageManager();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return
                    pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) &&
                    pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_SUBSCRIPTION);
        } else {
            return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        }
    }

    /**
     * Errors are reported and swallowed, so callers read whatever is cached, which may be null.
     */
    public static void refresh(Integer simIndex) {
        try {
            refreshCountries(simIndex);
        } catch (Exception e) {
            ExceptionReporter.getInstance().handleException(e);
        }
    }

    /**
     * Refreshes the cached network and SIM country codes.
     *
     * @param simIndex index of the SIM slot, or null for the default one
     */
    public static synchronized void refreshCountries(Integer simIndex) {
        // Skips the refresh for 10 minutes (600,000 ms of elapsed realtime) after the last one.
        // The exception is a specific index that is not cached yet, or no refresh having run yet
        // (lastRefresh still 0).
        boolean hasEntry = lastRefresh != 0 && (simIndex == null || isoByIndex.containsKey(simIndex));
        if((SystemClock.elapsedRealtime() - lastRefresh) < 10*60*1000 && hasEntry) {
            // rate limit
            return;
        }

        // Clears every cached value and leaves lastRefresh unchanged.
        if (!hasTelephony()) {
            // no telephony support
            isoByIndex.clear();
            simIso = null;
            return;
        }

        TelephonyManager telephonyManager = AppContext.requireInstance().getTelephonyManager();

        // Null or negative indexes skip the per-slot lookup, so only the default network and SIM
        // values refresh.
        if (simIndex != null && simIndex >= 0) {
            // get the network country of the index, if requested.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                String simIso = telephonyManager.getNetworkCountryIso(simIndex);
                isoByIndex.put(simIndex, simIso.toUpperCase());
            } else {
                // There is no support below API = 30
                isoByIndex.remove(simIndex);
            }
        }

        // default network country
        String networkIso = telephonyManager.getNetworkCountryIso();
        if (networkIso != null) {
            isoByIndex.put(-1, networkIso.toUpperCase());
        } else {
            isoByIndex.remove(-1);
        }

        // SIM country
        String iso = telephonyManager.getSimCountryIso();
        if (iso != null) {
            simIso = iso.toUpperCase();
        } else {
            simIso = null;
        }

        // Set only after a refresh has run to the end.
        lastRefresh = SystemClock.elapsedRealtime();
    }

}
