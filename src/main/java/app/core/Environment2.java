/*
 * Keeps one shared instance of process-wide state, created by initialize: the app's package name
 * and label, a set of top-level domains read from a raw resource, a boot count and boot time kept
 * in shared preferences, and cached telephony values. initialize loads the app info and the
 * domains on a background thread and waits up to three seconds for it. loadTlds and getTlds are
 * synchronized on the instance, so a caller of getTlds waits until loading ends. The remaining
 * methods are helpers for memory pressure, package and permission queries, JSON comparison, Base64
 * ids and file hashing.
 */
package app.core;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.bd.android.shared.BDUtils;
import com.lantavia.lambada.shared.exception.LambadaSharedNotInitializedException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.context.AppContext;
import app.errors.ExceptionReporter;
import app.logging.LmbLogger;
import app.support2.ListRegistry;
import tracker.PackageName;
import tracker.PackageTracker;

public class Environment2 {
    /**
     * Guards creation of the singleton in initialize and its lookup in requireInstance.
     */
    public static final Object INSTANCE_LOCK = new Object();
    public static Environment2 instance;
    public final String bootCountPrefsName = "LAMBADA_BOOT_COUNT_SHARED_PREFERENCES";
    public final String statusPrefsName = "LAMBADA_STATUS_SHARED_PREFERENCES";
    public final String bootCountKey = "count";
    public final String bootTimeKey = "BOOT_TIME";
    public final String isRunningKey = "is_running";
    /**
     * -1 means the count has not been read from preferences yet; getBootCount loads it on first
     * use.
     */
    public long bootCount = -1;
    public boolean memoryPressure = false;
    /**
     * Holds the elapsedRealtime of the last real memory check, so calls within 100 ms can reuse
     * memoryPressure.
     */
    public long lastMemoryCheck = 0;
    public final Object  memoryLock = new Object();
    public String bootTime = null;
    public String networkOperator;
    public String packageName;
    public String appLabel;
    public String networkOperatorName;
    /**
     * Filled once by loadTlds and handed out only as a copy by getTlds.
     */
    public final Set<String> tlds = new HashSet<>();
    public final Set<String> messagingApps = new HashSet<>(
            Arrays.asList(
                    "com.whatsapp",
                    "org.thoughtcrime.securesms"
            )
    );
    @NonNull
    public final AppContext context;
    public final ExceptionReporter logger = ExceptionReporter.getInstance();
    public final LmbLogger config = LmbLogger.getInstance();
    public final String deviceId = config.getTag(this);

    public Environment2(@NonNull AppContext context){
        this.context = context;
    }

    public static Environment2 getInstance() {
        return instance;
    }

    /**
     * Throws LambadaSharedNotInitializedException until initialize has created the instance,
     * unlike getInstance, which returns null.
     */
    @NonNull
    public synchronized static Environment2 requireInstance() {
        synchronized (INSTANCE_LOCK) {
            if (instance == null) {
                throw new LambadaSharedNotInitializedException();
            }
            return instance;
        }
    }

    /**
     * Only the first call creates the instance. Later calls do nothing, even when they pass a
     * different context.
     */
    public static void initialize(@NonNull final AppContext context) {
        synchronized (INSTANCE_LOCK) {
            if (instance == null) {
                instance = new Environment2(context);

                Thread t = new Thread() {
                    @Override
                    public void run() {
                        instance.loadAppInfo();
                        instance.loadTlds();
                    }
                };
                t.start();
                try {
                    // wait up to three seconds for the info to load
                    t.join(3000);
                } catch (InterruptedException e) {
                    // If the wait is interrupted, or the load takes longer than three seconds,
                    // initialize returns while the thread keeps loading.
                    instance.logger.handleException(e);
                }
            }
        }
    }

    /**
     * A call within 100 ms of the last real check returns the cached flag. Otherwise the heap is
     * checked first, and system memory is queried only when the heap is below 80%.
     */
    public boolean checkMemoryPressure() {
        long now = SystemClock.elapsedRealtime();

        synchronized (memoryLock) {
            if (now - lastMemoryCheck < 100) {
                return memoryPressure;
            }
            lastMemoryCheck = now;
        }

        if (isHeapNearlyFull()) {
            memoryPressure = true;
            return true;
        }

        memoryPressure = isLowMemory();
        return memoryPressure;
    }

    public boolean isMessagingApp(@NonNull final String pkg) {
        return messagingApps.contains(pkg);
    }



    public final boolean isLowMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        context.getActivityManager().getMemoryInfo(mi);
        // The device counts as low on memory if the system says so, if free memory is under 1.5
        // times the system threshold (with a 200 MB threshold, under 300 MB), or if it is under
        // 300 MiB in any case.
        return mi.lowMemory
                || mi.availMem < mi.threshold * 1.5
                || mi.availMem < 300 * 1024 * 1024;
    }

    public final boolean isHeapNearlyFull() {
        Runtime rt = Runtime.getRuntime();
        long max = rt.maxMemory();
        long used = rt.totalMemory() - rt.freeMemory();
        // With a 256 MB heap limit, more than 204.8 MB in use counts as nearly full.
        return used > (max * 0.80f);
    }

    public boolean isPackageInstalled(@NonNull String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public final boolean isEnabled() {
        return true;
    }

    /**
     * Runtime (dangerous) permissions are the ones whose grant state can change after install.
     * Permissions unknown to the system are not monitored.
     */
    public boolean isMonitoredPermission(@NonNull String permission) {
        try {
            android.content.pm.PermissionInfo info = context.getPackageManager().getPermissionInfo(permission, 0);
            // The mask keeps only the base protection level, so extra flag bits don't stop a
            // dangerous permission from matching.
            return (info.protectionLevel & android.content.pm.PermissionInfo.PROTECTION_MASK_BASE)
                    == android.content.pm.PermissionInfo.PROTECTION_DANGEROUS;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isListed(@NonNull String packageName) {
        return ListRegistry.LISTED_PACKAGES.contains(packageName);
    }

    public boolean isWhitelisted(@NonNull String packageName){
        return ListRegistry.WHITELISTED_PACKAGES.contains(packageName);
    }

    public boolean isCurrentPackage(String packageName){
        return this.packageName != null && this.packageName.equals(packageName);
    }

    public boolean isSettingsPackage(String packageName) {
        if (packageName == null) {
            return false;
        }

        return packageName.equals("com.android.settings");
    }

    @Deprecated
    public boolean matchesFilter(@NonNull String packageName){
        // Delegates the check to PackageTracker.isSystemApp.
        return PackageTracker.getInstance(context).isSystemApp(new PackageName(packageName));
    }

    public final synchronized void loadTlds() {
        // Returns early once loaded. A failed load leaves the set empty, so the next call tries
        // again.
        if (tlds.size() > 0) {
            return;
        }

        try {
            // getIdentifier returns 0 when no such resource exists. openRawResource then throws,
            // and the catch below reports it.
            final int id = context.getResources().getIdentifier("tlds", "raw", context.getPackageName());
            try (InputStream input_stream = context.getResources().openRawResource(id);
                 BufferedReader reader = new BufferedReader(
                         new InputStreamReader(input_stream, StandardCharsets.UTF_8))) {

                String line;
                do {
                    line = reader.readLine();
                    // Each line is added as read, with no trimming, so a blank line adds an empty
                    // string.
                    if (line != null) tlds.add(line);
                } while (line != null);
            }
        } catch (final Exception e) {
            logger.handleException(e);
        }
    }

    public final void loadAppInfo() {

        packageName = context.getApplicationInfo().packageName;
        final PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = null;
        try {
            // If the lookup fails, ai stays null and appLabel stays null; getAppLabel then returns
            // an empty string.
            ai = pm.getApplicationInfo(packageName, 0);
        } catch (Exception ignored) {
        }
        if (ai != null) {
            appLabel = pm.getApplicationLabel(ai).toString();
        }
    }

    public void saveBootCount(long count) {
        final SharedPreferences countPrefs = context.getPreferences(bootCountPrefsName);
        bootCount = count;
        // The field is set before the write, and apply writes asynchronously, so getBootCount sees
        // the new value at once.
        countPrefs.edit().putLong(bootCountKey, count).apply();
    }

    public void saveBootTime() {
        final SharedPreferences countPrefs = context.getPreferences(bootCountPrefsName);
        // Stored as Date.toString of the current time in the default time zone.
        bootTime = Calendar.getInstance().getTime().toString();
        countPrefs.edit().putString(bootTimeKey, bootTime).apply();
    }

    @NonNull
    public String[] toStringArray(Set<String> inputSet) {
        String[] array = new String[0];
        // Null or empty input gives a zero-length array rather than null.
        if (inputSet != null && inputSet.size() != 0) {
            array = new String[inputSet.size()];
            inputSet.toArray(array);
        }
        return array;
    }

    /**
     * Returns null only when the conversion throws; the exception is reported.
     */
    public String[] toStringArraySafe(Set<String> inputSet) {
        try {
            return toStringArray(inputSet);
        } catch (Exception e){
            logger.handleException(e);
        }
        return null;
    }

    /**
     * Returns the pending boot time once. When nothing is in memory it reads the stored value (an
     * empty string if none) and removes it from preferences. After saveBootTime it removes the
     * stored copy and returns the in-memory value.
     */
    public synchronized String consumeBootTime() {
        if (bootTime == null) {
            final SharedPreferences countPrefs = context.getPreferences(bootCountPrefsName);
            bootTime = countPrefs.getString(bootTimeKey, "");
            countPrefs.edit().remove(bootTimeKey).apply();
        } else if(!bootTime.isEmpty()){
            // ensure old boot times are removed
            final SharedPreferences countPrefs = context.getPreferences(bootCountPrefsName);
            countPrefs.edit().remove(bootTimeKey).apply();
        }

        String formattedTime = bootTime;
        // Resetting to an empty string makes later calls return an empty string without touching
        // preferences, because neither branch above runs.
        bootTime = "";
        return formattedTime;
    }

    public boolean jsonEquals(@NonNull final JSONObject first, @NonNull final JSONObject second) {
        try {
            // With equal key counts, walking only first's keys is enough. A key that second lacks
            // makes second.get throw, and the catch returns false.
            if (first.length() != second.length()) return false;

            JSONObject currentFirst, currentSecond;
            Object firstObj, secondObj;
            for (final Iterator<String> it = first.keys(); it.hasNext(); ) {
                final String currentKey = it.next();
                firstObj = first.get(currentKey);
                secondObj = second.get(currentKey);
                // Identical references, including JSONObject.NULL on both sides, match at once.
                if (firstObj == secondObj) continue;
                // Classes must match exactly, so Integer 1 and Long 1 count as different.
                if (firstObj.getClass() != secondObj.getClass()) return false;
                if (firstObj instanceof JSONObject) {
                    currentFirst = (JSONObject) firstObj;
                    currentSecond = (JSONObject) secondObj;
                    if (!jsonEquals(currentFirst, currentSecond)) return false;
                } else if (firstObj instanceof JSONArray) {
                    if (!jsonArrayEquals((JSONArray) firstObj, (JSONArray) secondObj)) return false;
                } else if (!firstObj.equals(secondObj)) {
                    return false;
                }
            }

            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * Compares element by element in index order, so arrays holding the same items in a different
     * order are unequal. Nested values use the same rules as jsonEquals.
     */
    private boolean jsonArrayEquals(@NonNull final JSONArray first, @NonNull final JSONArray second) throws JSONException {
        if (first.length() != second.length()) return false;
        for (int i = 0; i < first.length(); i++) {
            final Object a = first.get(i);
            final Object b = second.get(i);
            if (a == b) continue;
            if (a.getClass() != b.getClass()) return false;
            if (a instanceof JSONObject) {
                if (!jsonEquals((JSONObject) a, (JSONObject) b)) return false;
            } else if (a instanceof JSONArray) {
                if (!jsonArrayEquals((JSONArray) a, (JSONArray) b)) return false;
            } else if (!a.equals(b)) {
                return false;
            }
        }
        return true;
    }

    public String encodeBase64(byte[] input) {
        return encodeBase64WithFlag(input, false);
    }

    public String encodeBase64WithFlag(byte[] input, boolean isUrlSafe) {
        // NO_WRAP leaves out line breaks. URL_SAFE also uses - and _ instead of + and /.
        return Base64.encodeToString(input, isUrlSafe ? Base64.URL_SAFE | Base64.NO_WRAP : Base64.NO_WRAP);
    }

    public boolean hasSim() {
        // Any state other than absent counts as having a SIM, including unknown or locked.
        return context.getTelephonyManager().getSimState() != TelephonyManager.SIM_STATE_ABSENT;
    }

    // Reads the file and returns its md5 hash as a hex string, or null on error
    public String md5OfFile(@NonNull String fileName) throws FileNotFoundException {
        String returnVal;
        final InputStream in = new FileInputStream(fileName);
        try {
            final byte[] buffer = new byte[1024];
            final MessageDigest complete = MessageDigest.getInstance("MD5");
            int numRead = 0;
            while (numRead != -1) {
                // read returns -1 at end of file, which ends the loop after this pass.
                numRead = in.read(buffer);
                if (numRead > 0)
                    complete.update(buffer, 0, numRead);
            }
            final byte[] b = complete.digest();
            String result = "";

            for (int i=0; i < b.length; i++) {
                // Adding 0x100 and dropping the first character keeps the leading zero: byte 0x0A
                // becomes "10a", then "0a".
                result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
            }

            returnVal = result;
        } catch (Exception e) {
            logger.handleException(e);
            returnVal = null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                logger.handleException(e);
            }
        }
        return returnVal;
    }

    public String newId(long timeInterval) {
        long time = System.currentTimeMillis();
        double random = Math.random();
        return buildId(timeInterval, time, random);
    }

    public String buildId(long timeInterval, long time, double random) {
        // Rejects random values outside 0 to 1.
        if (random > 1.0f || random < 0.0f)
            throw new IllegalArgumentException(Double.toString(random));

        // The 15 bytes are 8 of time, 4 of interval and 3 random, which encode to 20 Base64
        // characters with no padding.
        ByteBuffer idBytes = ByteBuffer.allocate(15);

        idBytes.putLong(time);
        // The cast keeps only the low 32 bits of timeInterval.
        idBytes.putInt((int) timeInterval);

        // For random 0.5, x is 8388607 (0x7FFFFF). The short stores 0x7FFF and the byte stores
        // 0xFF.
        int x = (int) Math.floor(0xFFFFFF * random);
        idBytes.putShort((short) (x >> 8));
        idBytes.put((byte) (x & 0xFF));

        return encodeBase64WithFlag(idBytes.array(), true);
    }

    public String randomId(){
        final long maxInt = 0xFFFFFFFFL;
        // Scales a random fraction up to the unsigned 32-bit range before newId narrows it to an
        // int.
        long timeInterval = (long) (Math.random() * maxInt);
        return newId(timeInterval);
    }

    @NonNull
    public String getAppLabel() {
        return (appLabel != null) ? appLabel : "";
    }

    public String xorEncode(@NonNull String text, @NonNull String key) {
        byte[] keyBytes = key.getBytes();
        byte[] textBytes = text.getBytes();
        byte[] resultBytes = new byte[textBytes.length];

        for (int i = 0; i < textBytes.length; ++i) {
            //noinspection NumericCastThatLosesPrecision
            resultBytes[i] = (byte) (textBytes[i] ^ keyBytes[i % keyBytes.length]);
        }

        return encodeBase64(resultBytes);
    }

    public long getBootCount() {
        // On first use the count is loaded from preferences. If nothing is stored there, 1 is
        // saved and returned.
        if (bootCount == -1) {
            bootCount = context.getPreferences(bootCountPrefsName).getLong(bootCountKey, -1);
            if (bootCount == -1) {
                saveBootCount(1);
                bootCount = 1;
            }
        }
        return bootCount;
    }

    @NonNull
    public String getInputMethodPackage() {
        ContentResolver resolver = context.getContentResolver();
        if (resolver != null) {
            final String deviceKeyboard = Settings.Secure.getString(resolver, Settings.Secure.DEFAULT_INPUT_METHOD);
            if (deviceKeyboard != null) {
                // The setting has the form package/service, so "com.example.ime/.ImeService" gives
                // "com.example.ime".
                final String[] parts = deviceKeyboard.split("/");
                return parts[0];
            }
        }

        return "";
    }

    public String getDeviceIdMd5() {
        return BDUtils.getDeviceIDmd5(context, true);
    }

    public String firstString(JSONArray array) {
        if (array != null && array.length() != 0) {
            try {
                return array.getString(0);
            } catch (JSONException e){
                logger.handleException(e);
            }
        }
        return null;
    }

    /**
     * @return sourceDir for the specified package name or null if no such package is installed
     */
    public String getApkPath(@NonNull final String packageName) {
        try {
            // A missing package is reported and returns null.
            final ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            return applicationInfo.sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            logger.handleException(e);
            return null;
        }
    }

    public String getNetworkOperator2() {
        // The value is cached only once it is non-empty; a null or empty result is fetched again
        // on the next call.
        if (networkOperator == null || networkOperator.length() == 0) {
            if (!isEnabled()) {
                return null;
            }

            try {
                networkOperator = context.getTelephonyManager().getNetworkOperator();
            } catch (Exception e) {
                logger.handleException(e);
            }
        }

        return networkOperator;
    }

    public String getNetworkOperatorName2() {
        if (networkOperatorName == null || networkOperatorName.length() == 0) {
            try {
                networkOperatorName = context.getTelephonyManager().getNetworkOperatorName();
            } catch (Exception e) {
                logger.handleException(e);
            }
        }

        return networkOperatorName;
    }

    @NonNull
    public synchronized Set<String> getTlds() {
        // Returns a copy so callers can't change the shared set. Because the method is
        // synchronized, it waits for a load in progress.
        return new HashSet<>(tlds);
    }
}
