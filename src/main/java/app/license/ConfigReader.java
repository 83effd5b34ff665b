/*
 * Looks up a key in the CacheManager2 cache for the given context and returns that entry's
 * verdict, or null when the key or the entry is missing.
 */
package app.license;

import androidx.annotation.NonNull;

import app.cache2.CacheManager2;
import app.context.AppContext;
import tracker.ScanRecord;

public class ConfigReader {
    public static String readValue(@NonNull AppContext ctx, String key) {
        if (key == null) return null;
        final ScanRecord scanRecord = CacheManager2.getInstance(ctx).getEntry(key, false);
        if (scanRecord == null) return null;
        return scanRecord.verdict;
    }
}
