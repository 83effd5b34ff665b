/*
 * Produces one Key per package name describing the app's installed version. The Key is built from
 * PackageManager's versionCode and cached in a static map, so later calls return the same Key
 * object.
 */
package app.signature;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import app.options.Key;

/**
 * A cache of version-based signature keys per package name,
 * using {@link java.util.concurrent.ConcurrentHashMap}.
 */
public final class AppVersionSignatures {

    public static final ConcurrentMap<String, Key> cache = new ConcurrentHashMap<>();

    public static PackageInfo getPackageInfo2(@NonNull Context context) {
        try {
            // Looks up the app's own package. If the lookup fails it logs and returns null, which
            // getVersionString turns into a random id.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), /*flags=*/ 0);
        } catch (PackageManager.NameNotFoundException e) {
            // This should never happen, we're looking up ourselves.
            Log.e("AppVersionSignature", "Cannot resolve info for" + context.getPackageName(), e);
            return null;
        }
    }

    @NonNull
    public static String getVersionString(PackageInfo info) {
        // A random UUID makes the key unique. Because get caches it, it stays fixed for as long as
        // the cache entry lives.
        return info != null
                ? String.valueOf(info.versionCode)
                : UUID.randomUUID().toString();
    }

    @NonNull
    public static Key get(@NonNull Context context) {
        String packageName = context.getPackageName();
        Key cachedEntry = cache.get(packageName);
        if (cachedEntry == null) {
            cachedEntry = create(context);
            // Two threads can both build a Key. putIfAbsent keeps the first one stored and the
            // other is discarded, so every caller gets the same instance.
            Key existing = cache.putIfAbsent(packageName, cachedEntry);
            cachedEntry = existing != null ? existing : cachedEntry;
        }
        return cachedEntry;
    }

    @NonNull
    public static Key create(@NonNull Context context) {
        PackageInfo info = getPackageInfo2(context);
        String versionString = getVersionString(info);
        return new ObjectKey(versionString);
    }
}
