/*
 * Persists per-appId licence JSON, last-check time and status reason in the private
 * "bd.subscriptions" SharedPreferences, each under a fixed key prefix followed by the appId,
 * together with the set of known product ids. Parsed licences are kept in licenseCache so that
 * getLicense2 parses each appId's JSON only once. saveLicenseData updates both the preference and
 * the cached object to keep them in step. Reads and writes of the product-id set share a static
 * lock.
 */
package com.bd.android.connect.subscriptions;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.SharedUtils;
import com.bd.android.shared.crash.ICrashReporter;

import connect.login.ConnectLoginManager;
import time.Clock;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

class SubscriptionStorage {
    private final static String TAG = "c";
    /**
     * Static, so every instance shares it for product-id access.
     */
    private static final Object LOCK = new Object();


    private SharedPreferences preferences;
    /**
     * Keyed by appId. Entries are created on the first read or write and removed only by clearAll.
     */
    private Map<String, SubscriptionInfo2> licenseCache;

    SubscriptionStorage(Context context) {
        preferences = context.getSharedPreferences("bd.subscriptions", Context.MODE_PRIVATE);
        licenseCache = new HashMap<>();
    }

    void clearAll() {
        preferences.edit().clear().apply();
        licenseCache.clear();
    }

    Set<String> getProductIds() {
        synchronized (LOCK) {
            Set<String> productIds = preferences
                    .getStringSet("PREF_PRODUCTS_ID", new HashSet<String>());

            return productIds;
        }
    }

    long getLastCheck(String appId) {
        // Returns 0 for a product never checked, which makes isLicenseStale true for it.
        return preferences.getLong("PREF_LICENSE_LAST_CHECK" + appId, 0);
    }

    private String getLicenseData(String appId) {
        String license = preferences.getString("PREF_LICENSE_DATA" + appId, "");
        BDUtils.logDebugDebug(TAG, "getLicense(" + appId + ") returns " + license);
        return license;
    }

    @NonNull
    SubscriptionInfo2 getLicense2(String appId) {
        // On a miss, this parses the stored JSON, or the default when none is stored, and caches
        // the result. On a hit it returns the cached object without reading preferences.
        SubscriptionInfo2 license2 = null;
        if(!licenseCache.containsKey(appId)) {
            license2 = new SubscriptionInfo2().fromJson(getLicenseData(appId));
            licenseCache.put(appId, license2);
        }
        if (license2 == null) {
            license2 = licenseCache.get(appId);
        }
        ICrashReporter crashReporter = SharedUtils.getCrashReporter();
        if (crashReporter != null && license2 == null) {
            crashReporter.log(String.format(Locale.ENGLISH,
                    "Subscription info is null!!! subscriptions app ids=%s",
                    licenseCache.keySet()));
        }

        return license2;
    }

    int getStatusReason(String appId) {
        // An empty appId removes the unsuffixed key and returns 2004, the same default as a
        // product with no stored reason.
        if (TextUtils.isEmpty(appId)) {
            preferences.edit().remove("PREF_LICENSE_STATUS_REASON").apply();
        } else {
            int res = preferences.getInt("PREF_LICENSE_STATUS_REASON" + appId, 2004);
            return res;
        }
        return 2004;
    }

    void saveProductIds(Set<String> productIds) {
        synchronized (LOCK) {
            if (ConnectLoginManager.isInitialized()) {
                // Removes the partner id followed by "connect_mgmt" from the set before it is
                // saved.
                String wrongId=ConnectLoginManager.requireInstance().getPartnerId()+"connect_mgmt";
                productIds.remove(wrongId);
            }
            SharedPreferences prefs = preferences;
            prefs.edit().putStringSet("PREF_PRODUCTS_ID", productIds).apply();
        }
    }

    void saveLastCheck(String appId) {
        long millis = Clock.now();
        preferences.edit().putLong("PREF_LICENSE_LAST_CHECK" + appId, millis).apply();
    }

    void saveLicenseData(@NonNull String appId, String license) {
        if (license == null) {
            // Clearing a licence also drops its last check and status reason, so the product reads
            // as stale with reason 2004.
            preferences.edit().remove("PREF_LICENSE_DATA" + appId).remove("PREF_LICENSE_LAST_CHECK" + appId).
                    remove("PREF_LICENSE_STATUS_REASON" + appId).apply();
        } else {
            preferences.edit().putString("PREF_LICENSE_DATA" + appId, license).apply();
        }
        if(!licenseCache.containsKey(appId)) {
            licenseCache.put(appId, new SubscriptionInfo2());
        }
        licenseCache.get(appId).fromJson(license);
    }

    void saveServerTime(String appId, long serverTime) {
        JSONObject license = null;
        // Only updates an existing stored licence. A parse failure drops the update, and saving
        // goes through saveLicenseData so the cached object is updated too.
        String sLicense = getLicenseData(appId);
        if (!TextUtils.isEmpty(sLicense)) {
            try {
                license = new JSONObject(sLicense);
                license.put("server_time", serverTime);
                saveLicenseData(appId, license.toString());
            } catch (JSONException e) {
                //ignore
            }
        }
    }

    void saveStatusReason(String appId, int res) {
        preferences.edit().putInt("PREF_LICENSE_STATUS_REASON" + appId, res).apply();
    }

}
