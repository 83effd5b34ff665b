/*
 * Persists app-lock state in one SharedPreferences file behind a process-wide singleton: feature
 * flags, failed-attempt and timeout counters, lock mode, smart Wi-Fi and Bluetooth status, and
 * trusted Wi-Fi networks and Bluetooth devices kept as JSON array strings. Each list mutator loads
 * the whole array, builds or edits it, and writes it back with apply(); these and the loaders are
 * synchronized on the instance. The constructor registers a receiver for screen and user events,
 * drops the cached usage-stats answer and re-normalizes stored SSIDs. release() unregisters, wipes
 * every stored key and clears the singleton, so the next getInstance() builds a fresh store.
 */
package antitheft2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bd.android.shared.BDUtils;
import com.lantavia.applock.sdk.commands.AppLockError;
import com.lantavia.applock.sdk.commands.BluetoothDevice;
import com.lantavia.applock.sdk.commands.LockMode;
import com.lantavia.applock.sdk.commands.TrustedWifi;
import com.lantavia.applock.sdk.internal.UserProfilesReceiver;
import com.lantavia.evrovio.sdk.core.EvroVioProvider;
import com.lantavia.evrovio.sdk.core.EvroVioResponseError;

import app.network2.TrustedWifiUtils;
import androidx.core.content.ContextCompat;
import time.Clock;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrustedDeviceStore {
    /**
     * Length of the unlock-timeout window used by isUnlockTimeoutActive: 30 000 ms.
     */
    public static final long checkIntervalMillis = TimeUnit.SECONDS.toMillis(30);
    @SuppressLint({"StaticFieldLeak"})
    public static TrustedDeviceStore instance = null;
    /**
     * Overwritten with the running app's package name whenever an instance is constructed.
     */
    public static String packageName = "com.lantavia.security";
    public Context context;
    public SharedPreferences prefs;
    public UserProfilesReceiver userProfilesReceiver;
    /**
     * JSON keys of a trusted Wi-Fi entry; getTrustedWifis reads through these fields while other
     * methods use the same strings as literals, so both must stay in step.
     */
    public final String ssidKey = "ssid";
    public final String bssidKey = "bssid";
    public final String latitudeKey = "latitude";
    public final String longitudeKey = "longitude";
    public final String frequencyKey = "frequency";
    public final String timestampKey = "timestamp";
    /**
     * Stored by enum name under PREF_SMART_WIFI_STATUS; renaming a constant makes older stored
     * values invalid, and migrateSmartWifiPrefs would then delete them.
     */
    public enum SmartWifiStatus {
        TCW_DISABLED,
        TCW_ENABLED,
    }

    public TrustedDeviceStore(@NonNull Context appContext) {
        this.context = appContext;
        packageName = this.context.getPackageName();
        this.prefs = this.context.getSharedPreferences("BDAntitheftSDK_PREFERENCES", 0);

        this.userProfilesReceiver = new UserProfilesReceiver();

        IntentFilter filter = createScreenEventFilter();
        // Registered on the given context, which release() later uses to unregister; not exported,
        // so other apps cannot send to it while system broadcasts still arrive.
        ContextCompat.registerReceiver(appContext, this.userProfilesReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Removing the cached answer makes canUseUsageStats resolve the settings activity again,
        // once per instance.
        this.prefs.edit().remove("PREF_CAN_USE_USAGESTATS").apply();

        // Rewrites every stored SSID through normalizeSsid so lookups that normalize their input
        // keep matching.
        this.hashTrustedWifiSsids();
    }

    /**
     * Synchronized so two threads cannot both build an instance; when the provider has no context
     * yet, instance stays null and getInstance returns null.
     */
    public static synchronized void ensureInstance() {
        Context applicationContext = EvroVioProvider.INSTANCE.getContext();
        if (instance == null && applicationContext != null) {
            instance = new TrustedDeviceStore(applicationContext);
        }
    }

    public static TrustedDeviceStore getInstance() {
        // Unsynchronized check; ensureInstance repeats it under the class lock.
        if (instance == null) {
            ensureInstance();
        }
        return instance;
    }

    @NonNull
    public static IntentFilter createScreenEventFilter() {
        IntentFilter userFilter = new IntentFilter();
        userFilter.addAction(Intent.ACTION_SCREEN_OFF);
        userFilter.addAction(Intent.ACTION_SCREEN_ON);
        userFilter.addAction(Intent.ACTION_USER_PRESENT);
        userFilter.addAction("android.intent.action.TIME_SET");
        userFilter.addAction("android.intent.action.USER_BACKGROUND");
        userFilter.addAction("android.intent.action.USER_FOREGROUND");
        return userFilter;
    }

    public boolean isFingerprintEnabled() {
        // Fingerprint use defaults to on when never set.
        return this.prefs.getBoolean("PREF_USE_FINGERPRINT", true);
    }

    public boolean isRandomKeysEnabled() {
        return this.prefs.getBoolean("PREF_USE_RANDOM_KEYS", false);
    }

    public void incrementApplockFailedAttempts() {
        // Shares its key with getApplockFailedAttempts, resetApplockFailedAttempts and
        // tryIncrementUnlockTimeout.
        int attempts = this.prefs.getInt("PREF_UNLOCK_APPLOCK_FAILED_ATTEMPS", 0) + 1;
        this.prefs.edit().putInt("PREF_UNLOCK_APPLOCK_FAILED_ATTEMPS", attempts).apply();
    }

    public void incrementSpmFailedAttempts() {
        int curentSpmFails = this.prefs.getInt("PREF_UNLOCK_SPM_FAILED_ATTEMPTS", 0) + 1;
        this.prefs.edit().putInt("PREF_UNLOCK_SPM_FAILED_ATTEMPTS", curentSpmFails).apply();
    }

    /**
     * Compares year and day-of-year in the default time zone. Example: 23:59 and 00:01 of the next
     * day give false. A stored 0 (epoch) never matches a current time, so an unset time counts as
     * another day.
     */
    public boolean isSameDay(long timeMillis1, long timeMillis2) {
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar1.setTime(new Date(timeMillis1));
        calendar2.setTime(new Date(timeMillis2));

        return (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)) &&
                (calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * Active while the last check plus 30 s is in the future but no more than 30 s ahead, on the
     * elapsed-since-boot clock. Example: last check 100 000, now 110 000 gives 20 000 remaining
     * and true. A stored value later than now, as after a reboot restarts the clock, exceeds the
     * window and is reset.
     */
    public boolean isUnlockTimeoutActive() {
        long unlockTmCheck = this.getUnlockTimeoutLastCheck();
        long currentTime = SystemClock.elapsedRealtime();
        long unlockTimeout = unlockTmCheck + checkIntervalMillis;
        long timeoutRemaining = unlockTimeout - currentTime;

        if (timeoutRemaining <= 0 || timeoutRemaining > checkIntervalMillis) {
            // Expiry also zeroes the stored check time.
            this.setUnlockTimeoutLastCheck(0);
            return false;
        }
        return true;
    }

    /**
     * The answer is computed once per instance and cached; it only tells whether some activity
     * handles the usage-access settings action.
     */
    public boolean canUseUsageStats() {
        if (this.prefs.contains("PREF_CAN_USE_USAGESTATS")) {
            return this.prefs.getBoolean("PREF_CAN_USE_USAGESTATS", false);
        }

        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        ActivityInfo activityInfo = intent.resolveActivityInfo(this.context.getPackageManager(), 0);
        boolean include = !(activityInfo == null);

        this.prefs.edit().putBoolean("PREF_CAN_USE_USAGESTATS", include).apply();

        return include;
    }

    /**
     * Stored SSIDs are normalized on add, so the current SSID is normalized before comparing; the
     * BSSID must match exactly. A null SSID or BSSID gives false, and stored entries missing
     * either field are skipped.
     */
    public boolean isTrustedWifi(WifiInfo ssidBssid) {
        boolean includes = false;

        if (ssidBssid.getSSID() != null && ssidBssid.getBSSID() != null) {
            String ssid = AppLockApiKt.normalizeSsid(ssidBssid.getSSID());

            List<TrustedWifi> wifis = this.getTrustedWifis();

            for (TrustedWifi w : wifis) {
                if (w.getSsid() != null && w.getBssid() != null) {
                    if (w.getSsid().equals(ssid) && w.getBssid().equals(ssidBssid.getBSSID())) {
                        includes = true;
                        break;
                    }
                }
            }
        }

        return includes;
    }

    /**
     * Keeps every entry whose "mac" differs, so all entries sharing the device's MAC are removed.
     * On a JSON error nothing is written and the stored list stays as it was.
     */
    public synchronized void removeTrustedBluetoothDevice(BluetoothDevice device) {
        JSONArray jtrustedDevices = this.loadBluetoothDevicesJson();
        JSONArray newTrustedDevices = new JSONArray();

        try {
            for (int i = 0; i < jtrustedDevices.length(); i++) {
                JSONObject jTrustedDevice = jtrustedDevices.getJSONObject(i);
                if (!jTrustedDevice.getString("mac").equals(device.getMacAddress())) {
                    newTrustedDevices.put(jTrustedDevice);
                }
            }
        } catch (JSONException containerException) {
            return;
        }

        this.prefs.edit().putString("PREF_TRUSTED_BLUETOOTH_DEVICES", newTrustedDevices.toString()).apply();
    }

    /**
     * An SSID or BSSID that is empty after normalization leaves the list unchanged.
     */
    public synchronized void removeTrustedWifi(String SSID_original, String BSSID) {

        String SSID = AppLockApiKt.normalizeSsid(SSID_original);

        if (TextUtils.isEmpty(BSSID) || TextUtils.isEmpty(SSID)) {
            BDUtils.logDebugDebug(this.getClass().getSimpleName(), "removeTrustedWifi: bssid or ssid is empty");
            return;
        }

        JSONArray trustedWifisWithout = new JSONArray();
        // The matching entry's stored location is looked up first and passed to TrustedWifiUtils,
        // which decides entry by entry what to drop.
        Location location = this.getTrustedWifiLocation(SSID, BSSID);
        JSONArray trustedWifis = this.loadTrustedWifisJson();

        try {
            for (int i = 0; i < trustedWifis.length(); i++) {
                JSONObject jTrustedWifi = trustedWifis.getJSONObject(i);

                if (!TrustedWifiUtils.INSTANCE.shouldRemoveTrustedWifi(BSSID, SSID, location, jTrustedWifi)) {
                    trustedWifisWithout.put(jTrustedWifi);
                }
            }
        } catch (JSONException containerException) {
            BDUtils.logDebugDebug(this.getClass().getSimpleName(), Log.getStackTraceString(containerException));
            // On a JSON error nothing is written and the stored list stays as it was.
            return;
        }

        this.prefs.edit().putString("PREF_TRUSTED_WIFIS", trustedWifisWithout.toString()).apply();
    }

    public void resetUnlockTimeoutCount() {
        this.prefs.edit().putInt("PREF_UNLOCK_TIMEOUT_CT", 0).apply();
    }

    public void resetApplockFailedAttempts() {
        this.prefs.edit().putInt("PREF_UNLOCK_APPLOCK_FAILED_ATTEMPS", 0).apply();
    }

    public void resetSpmFailedAttempts() {
        this.prefs.edit().putInt("PREF_UNLOCK_SPM_FAILED_ATTEMPTS", 0).apply();
    }

    public void setBiometricsLockoutError(boolean biometricsLockoutError) {
        this.prefs.edit().putBoolean("PREF_BIOMETRICS_LOCKOUT_ERROR", biometricsLockoutError).apply();
    }

    public void setBiometricsLockoutErrorTimestamp(long timestamp) {
        this.prefs.edit().putLong("PREF_BIOMETRICS_LOCKOUT_ERROR_TIMESTAMP", timestamp).apply();
    }

    public void setBiometricsLockoutPermanentError(boolean biometricsLockoutPermanentError) {
        this.prefs.edit().putBoolean("PREF_BIOMETRICS_LOCKOUT_PERMANENT_ERROR", biometricsLockoutPermanentError).apply();
    }

    public void setLastProtectedPack(String pack) {
        this.prefs.edit().putString("last-protected-pack", pack).apply();
    }

    public void setLastUnlockedPack(String pack) {
        this.prefs.edit().putString("last-unlocked-pack", pack).apply();
    }

    public synchronized void setLockMode(LockMode lockMode) {
        this.prefs.edit().putString("lock-mode", lockMode.name()).apply();
    }

    /**
     * Writes only when t falls on a different calendar day than the stored time, so the first time
     * recorded each day is kept.
     */
    public void setSmartUnlockDialogTime(long t) {
        if (!this.isSameDay(this.getSmartUnlockDialogTime(), t)) {
            this.prefs.edit().putLong("PREF_SMART_UNLOCK_DIALOG_TIME", t).apply();
        }
    }

    public void setSmartBluetoothStatus(boolean status) {
        this.prefs.edit().putBoolean("PREF_SMART_BLUETOOTH_STATUS", status).apply();
    }

    public void setSmartWifiStatus(boolean status) {
        SmartWifiStatus stat_status = status ? SmartWifiStatus.TCW_ENABLED : SmartWifiStatus.TCW_DISABLED;
        this.prefs.edit().putString("PREF_SMART_WIFI_STATUS", stat_status.name()).apply();
    }
    public void setUnlockTimeoutLastCheck(long t) {
        this.prefs.edit().putLong("PREF_UNLOCK_TIMEOUT_LAST_CHECK", t).apply();
    }

    public void setUseFingerprint(boolean useFingerprint) {
        this.prefs.edit().putBoolean("PREF_USE_FINGERPRINT", useFingerprint).apply();
    }

    public void setUseRandomKeys(boolean useRandomKeys) {
        this.prefs.edit().putBoolean("PREF_USE_RANDOM_KEYS", useRandomKeys).apply();
    }

    public synchronized void addTrustedBluetoothDevice(BluetoothDevice device) {
        JSONArray jtrustedDevices = this.loadBluetoothDevicesJson();

        try {
            JSONObject newJTrustedDevice = new JSONObject();
            newJTrustedDevice.put("name", device.getName());
            newJTrustedDevice.put("mac", device.getMacAddress());

            jtrustedDevices.put(newJTrustedDevice);
        } catch (JSONException containerException) {
            return;
        }

        this.prefs.edit().putString("PREF_TRUSTED_BLUETOOTH_DEVICES", jtrustedDevices.toString()).apply();
    }

    /**
     * Enters or extends a timeout when there are at least 5 failed attempts or at least 2 earlier
     * timeouts. Example: 5 attempts and count 0 reset attempts and store count 1 (true); 3
     * attempts and count 1 give false. Once the count reaches 2, every call returns true and keeps
     * increasing it until resetUnlockTimeoutCount runs.
     */
    public boolean tryIncrementUnlockTimeout() {
        int failedAttempts = this.getApplockFailedAttempts();
        int timeoutCnt = this.prefs.getInt("PREF_UNLOCK_TIMEOUT_CT", 0);

        if (failedAttempts >= 5 || timeoutCnt >= 2) {
            this.resetApplockFailedAttempts();
            timeoutCnt++;
            this.prefs.edit().putInt("PREF_UNLOCK_TIMEOUT_CT", timeoutCnt).apply();
            return true;
        }
        return false;
    }

    /**
     * Stores SSID normalized; an empty SSID or BSSID stores nothing. The new entry gets the
     * current time and frequency but no location, which updateTrustedWifiLocation adds later.
     */
    public synchronized void addTrustedWifi(TrustedWifi trustedWifi) {
        JSONArray jtrustedWifis = this.loadTrustedWifisJson();
        JSONObject newJTrustedWifi;

        try {
            String ssid = AppLockApiKt.normalizeSsid(trustedWifi.getSsid());
            newJTrustedWifi = new JSONObject();

            if (TextUtils.isEmpty(ssid)) {
                return;
            }

            newJTrustedWifi.put("ssid", ssid);

            if (TextUtils.isEmpty(trustedWifi.getBssid())) {
                return;
            }

            newJTrustedWifi.put("bssid", trustedWifi.getBssid());

            // Walks backwards so removing index i does not shift an unvisited entry; every earlier
            // entry with the same BSSID is replaced, and one lacking "bssid" throws and aborts the
            // whole add.
            for (int i = jtrustedWifis.length() - 1; i >= 0; i--) {
                if (jtrustedWifis.getJSONObject(i).getString("bssid").equals(trustedWifi.getBssid())) {
                    jtrustedWifis.remove(i);
                }
            }

            long timestamp = Clock.now();
            newJTrustedWifi.put("timestamp", timestamp);
            newJTrustedWifi.put("frequency", trustedWifi.getFrequencyGhz());
            BDUtils.logDebugDebug(this.getClass().getSimpleName(), "addTrustedWifiInfo: " + newJTrustedWifi);
            jtrustedWifis.put(newJTrustedWifi);
        } catch (JSONException containerException) {
            return;
        }

        this.prefs.edit().putString("PREF_TRUSTED_WIFIS", jtrustedWifis.toString()).apply();
    }

    public void recordSmartUnlock() {
        // Does nothing when no current Wi-Fi info is available.
        Pair<WifiInfo, EvroVioResponseError<AppLockError.SmartUnlockError>> wi = AppLockApiKt.getCurrentWifiInfo();

        if (wi.getFirst() == null) {
            return;
        }

        String currentSsid = wi.getFirst().getSSID();
        // The counter is keyed by the raw SSID string in the same preferences file, not
        // normalized, and clearPrefs removes it too.
        int ssidUnlockCount = this.prefs.getInt(currentSsid, 0);
        this.prefs.edit().putInt(currentSsid, ssidUnlockCount + 1).apply();
        this.setSmartUnlockDialogTime(Clock.now());
    }

    /**
     * Removes every key in the file, including the trusted lists, counters and lock mode.
     */
    public void clearPrefs() {
        this.prefs.edit().clear().apply();
    }

    /**
     * Matches on BSSID and normalized SSID using optString, so entries missing either field are
     * copied unchanged. Empty identifiers or a null location write nothing.
     */
    public synchronized void updateTrustedWifiLocation(TrustedWifi trustedWifiInfo, Location currentLocation) {
        String normalizedSsid = AppLockApiKt.normalizeSsid(trustedWifiInfo.getSsid());

        if (TextUtils.isEmpty(normalizedSsid) || TextUtils.isEmpty(trustedWifiInfo.getBssid())) {
            BDUtils.logDebugDebug(this.getClass().getSimpleName(), "removeTrustedWifi: bssid or ssid is empty");
            return;
        }

        if (currentLocation == null) {
            BDUtils.logDebugDebug(this.getClass().getSimpleName(), "removeTrustedWifi: location is null");
            return;
        }

        JSONArray trustedWifisWith = new JSONArray();
        JSONArray trustedWifis = this.loadTrustedWifisJson();

        try {
            for (int i = 0; i < trustedWifis.length(); i++) {
                JSONObject jTrustedWifi = trustedWifis.getJSONObject(i);

                if (jTrustedWifi.optString("bssid").equals(trustedWifiInfo.getBssid()) && jTrustedWifi.optString("ssid").equals(normalizedSsid)) {
                    jTrustedWifi.put("latitude", currentLocation.getLatitude());
                    jTrustedWifi.put("longitude", currentLocation.getLongitude());
                }

                trustedWifisWith.put(jTrustedWifi);
            }
        } catch (JSONException containerException) {
            // On a JSON error the loop stops, yet the entries copied so far are still written
            // below.
            BDUtils.logDebugDebug(this.getClass().getSimpleName(), Log.getStackTraceString(containerException));
        }

        this.prefs.edit().putString("PREF_TRUSTED_WIFIS", trustedWifisWith.toString()).apply();
    }

    /**
     * Rewrites each stored ssid in place; a JSON error stops the loop but entries already
     * rewritten are still saved. If the stored JSON cannot be parsed, the loader yields an empty
     * array and that empty array is written.
     */
    public final synchronized void hashTrustedWifiSsids() {
        JSONArray trustedWifis = this.loadTrustedWifisJson();

        try {
            for (int i = 0; i < trustedWifis.length(); i++) {
                JSONObject jTrustedWifi = trustedWifis.getJSONObject(i);

                String normalized = AppLockApiKt.normalizeSsid(jTrustedWifi.getString("ssid"));
                jTrustedWifi.put("ssid", normalized);
            }
        } catch (JSONException ignored) {
        }

        this.prefs.edit().putString("PREF_TRUSTED_WIFIS", trustedWifis.toString()).apply();
    }
    /**
     * Converts the legacy boolean key into the enum-name key and deletes it, then removes any
     * status string that is not a valid enum name so isSmartWifiEnabled's valueOf only sees a
     * valid name or the default.
     */
    public final void migrateSmartWifiPrefs() {
        if (this.prefs.contains("PREF_SMART_WIFI")) {
            boolean oldStatus = this.prefs.getBoolean("PREF_SMART_WIFI", true);
            setSmartWifiStatus(oldStatus);

            this.prefs.edit().remove("PREF_SMART_WIFI").apply();
        }

        // drop a stored status that is not a valid enum name
        if (this.prefs.contains("PREF_SMART_WIFI_STATUS")) {
            String entryStr = this.prefs.getString("PREF_SMART_WIFI_STATUS", SmartWifiStatus.TCW_ENABLED.name());
            boolean match = entryStr.equals(SmartWifiStatus.TCW_ENABLED.name()) || entryStr.equals(SmartWifiStatus.TCW_DISABLED.name());
            if (!match) {
                this.prefs.edit().remove("PREF_SMART_WIFI_STATUS").apply();
            }
        }

    }

    /**
     * The receiver is unregistered before its field is nulled, then all prefs are wiped. This
     * object cannot be used afterwards because prefs is null; callers should go through
     * getInstance().
     */
    public void release() {
        this.context.unregisterReceiver(this.userProfilesReceiver);
        this.clearPrefs();
        this.prefs = null;
        this.userProfilesReceiver = null;
        instance = null;
    }

    public boolean isBiometricsLockoutError() {
        return this.prefs.getBoolean("PREF_BIOMETRICS_LOCKOUT_ERROR", false);
    }

    public long getBiometricsLockoutErrorTimestamp() {
        return this.prefs.getLong("PREF_BIOMETRICS_LOCKOUT_ERROR_TIMESTAMP", 0L);
    }

    public boolean isBiometricsLockoutPermanentError() {
        return this.prefs.getBoolean("PREF_BIOMETRICS_LOCKOUT_PERMANENT_ERROR", false);
    }

    public String getLastProtectedPack() {
        return this.prefs.getString("last-protected-pack", null);
    }

    public String getLastUnlockedPack() {
        return this.prefs.getString("last-unlocked-pack", null);
    }

    /**
     * If several entries match, the last one with both coordinates wins. With no usable match the
     * result has an empty provider and default coordinates.
     */
    public final Location getTrustedWifiLocation(String SSID, String BSSID) {
        JSONArray trustedWifis = this.loadTrustedWifisJson();
        Location location = new Location("");

        try {
            for (int i = 0; i < trustedWifis.length(); i++) {
                JSONObject jTrustedWifi = trustedWifis.getJSONObject(i);
                String bssid = jTrustedWifi.getString("bssid");
                String ssid = jTrustedWifi.getString("ssid");

                if (bssid.equals(BSSID) && ssid.equals(SSID)) {
                    Pair<Double, Double> ll = this.readLocation(jTrustedWifi);

                    if (ll.getFirst() != null && ll.getSecond() != null) {
                        location.setLatitude(ll.getFirst());
                        location.setLongitude(ll.getSecond());
                    }
                }
            }
        } catch (JSONException containerException) {
            BDUtils.logDebugDebug(this.getClass().getSimpleName(), Log.getStackTraceString(containerException));
        }

        return location;
    }

    /**
     * Either value can be null: a missing latitude leaves both null, a missing longitude leaves
     * only longitude null. Callers must check both.
     */
    public final Pair<Double, Double> readLocation(JSONObject jTrustedWifi) {
        Double latitude = null;
        Double longitude = null;
        try {
            latitude = jTrustedWifi.getDouble("latitude");
            longitude = jTrustedWifi.getDouble("longitude");
        } catch (JSONException ignore) {

        }

        return new Pair<>(latitude, longitude);
    }

    /**
     * Returns the stored enum name, EVERYTIME when never set.
     */
    public synchronized String getLockMode() {
        return this.prefs.getString("lock-mode", LockMode.EVERYTIME.name());
    }
    public long getSmartUnlockDialogTime() {
        return this.prefs.getLong("PREF_SMART_UNLOCK_DIALOG_TIME", 0L);
    }

    public boolean isSmartBluetoothEnabled() {
        return this.prefs.getBoolean("PREF_SMART_BLUETOOTH_STATUS", false);
    }

    public boolean isSmartWifiEnabled() {
        // Migration runs on every call before the value is parsed.
        this.migrateSmartWifiPrefs();
        String entryStr = this.prefs.getString("PREF_SMART_WIFI_STATUS", SmartWifiStatus.TCW_ENABLED.name());
        SmartWifiStatus statusEnum = SmartWifiStatus.valueOf(entryStr);

        return statusEnum == SmartWifiStatus.TCW_ENABLED;
    }

    public long getUnlockTimeoutLastCheck() {
        return this.prefs.getLong("PREF_UNLOCK_TIMEOUT_LAST_CHECK", 0L);
    }

    /**
     * Any malformed entry makes the whole result empty. The empty result is the immutable
     * Collections.EMPTY_LIST, so callers must not add to it. Each device is built with the fixed
     * flags false and true.
     */
    public synchronized List<BluetoothDevice> getTrustedBluetoothDevices() {
        JSONArray jtrustedDevices = this.loadBluetoothDevicesJson();
        List<BluetoothDevice> trustedDevices = new ArrayList<>();
        try {
            if (jtrustedDevices.length() == 0) {
                return Collections.EMPTY_LIST;
            }

            for (int i = 0, size = jtrustedDevices.length(); i < size; i++) {
                JSONObject jTrustedDevice = jtrustedDevices.getJSONObject(i);

                String alias = jTrustedDevice.getString("name");
                String macAddr = jTrustedDevice.getString("mac");

                trustedDevices.add(new BluetoothDevice(alias, macAddr, false, true));
            }
        } catch (JSONException containerException) {
            return Collections.EMPTY_LIST;
        }

        return trustedDevices;
    }

    /**
     * A missing key and unparseable JSON both yield an empty array; the parse error is only
     * logged, so the next write replaces the bad data.
     */
    public final synchronized JSONArray loadBluetoothDevicesJson() {
        String json = this.prefs.getString("PREF_TRUSTED_BLUETOOTH_DEVICES", null);
        JSONArray jTrustedDevices = new JSONArray();

        if (json == null) {
            return jTrustedDevices;
        }

        try {
            jTrustedDevices = new JSONArray(json);
        } catch (JSONException e) {
            BDUtils.logDebugError(this.getClass().getSimpleName(), Log.getStackTraceString(e));
        }

        return jTrustedDevices;
    }

    /**
     * Frequency is optional and defaults to 0, which also drives the band. Timestamp, ssid and
     * bssid are required: a missing one empties the whole list. Coordinates may be null.
     */
    public synchronized List<TrustedWifi> getTrustedWifis() {
        JSONArray jtrustedWifis = this.loadTrustedWifisJson();
        List<TrustedWifi> trustedWifis = new ArrayList<>();

        try {
            if (jtrustedWifis.length() == 0) {
                return Collections.EMPTY_LIST;
            }

            for (int i = 0, size = jtrustedWifis.length(); i < size; i++) {
                JSONObject jTrustedWifi = jtrustedWifis.getJSONObject(i);

                String macAddr = jTrustedWifi.getString(this.bssidKey);
                String ssid = jTrustedWifi.getString(this.ssidKey);
                int frequency = jTrustedWifi.optInt(this.frequencyKey);

                Pair<Double, Double> ll = this.readLocation(jTrustedWifi);

                long timestamp = jTrustedWifi.getLong(this.timestampKey);

                trustedWifis.add(new TrustedWifi(ssid, macAddr, TrustedWifiUtils.INSTANCE.bandForFrequency(frequency), frequency, ll.getFirst(), ll.getSecond(), timestamp));
            }
        } catch (JSONException containerException) {
            return Collections.EMPTY_LIST;
        }

        return trustedWifis;
    }

    public final synchronized JSONArray loadTrustedWifisJson() {
        // Same contract as loadBluetoothDevicesJson: a missing or unparseable value yields an
        // empty array.
        String json = this.prefs.getString("PREF_TRUSTED_WIFIS", null);
        JSONArray jTrustedWifis = new JSONArray();

        if (json == null) {
            return jTrustedWifis;
        }

        try {
            jTrustedWifis = new JSONArray(json);
        } catch (JSONException e) {
            BDUtils.logDebugError(this.getClass().getSimpleName(), Log.getStackTraceString(e));
        }

        return jTrustedWifis;
    }

    public int getApplockFailedAttempts() {
        return this.prefs.getInt("PREF_UNLOCK_APPLOCK_FAILED_ATTEMPS", 0);
    }

    public int getSpmFailedAttempts() {
        return this.prefs.getInt("PREF_UNLOCK_SPM_FAILED_ATTEMPTS", 0);
    }

    public boolean isUnsupportedBrowserNotifDisabled() {
        // Defaults to false when never set.
        return this.prefs.getBoolean("PREF_UNSUPPORTED_BROWSER_NOTIF_DISABLED", false);
    }

    /**
     * Whether the engine's foreground-package local broadcast (ACTION_FGND_PKG_CHANGED) is off; it
     * is on unless set otherwise.
     */
    public boolean isForegroundBroadcastDisabled() {
        return this.prefs.getBoolean("PREF_FOREGROUND_BROADCAST_DISABLED", false);
    }
}
