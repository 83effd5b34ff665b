/*
 * Holds one package's stored scan outcome and decides from its status code, scan time and validity
 * period whether it is clean, fresh, expired or due for a rescan.
 */
package tracker;

import app.hash.HashValue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Scan verdict stored for a package.
 */
public class ScanRecord {

    @NonNull public final String packageName;
    public final String verdict;   // may be null
    public final String signature;
    public final String[] permissions;
    public final int status;
    public final long scanTime;
    public final long validityPeriod;
    public boolean flagged;

    public ScanRecord(@NonNull String packageName, String verdict, String signature,
                      String[] permissions, int status, long scanTime, long validityPeriod) {
        this.flagged = false;
        this.packageName = packageName;
        this.verdict = verdict;
        this.signature = signature;
        this.permissions = permissions;
        this.status = status;
        this.scanTime = scanTime;
        this.validityPeriod = validityPeriod;
    }

    @Nullable
    public HashValue getVerdict() {

        if (verdict != null) {
            // Builds a new HashValue on each call. Returns null when there is no verdict.
            return new HashValue(verdict);
        }

        return null;
    }

    public boolean isExpired() {

        // Times are compared in seconds: scanTime 1000 with validityPeriod 60 expires once the
        // clock passes 1060. A validity period of 0 or less never expires.
        long currentTime = System.currentTimeMillis() / 1000;
        return (this.validityPeriod > 0) && ((this.scanTime + this.validityPeriod) < currentTime);

    }

    public boolean needsRescan() {
        // Status -1 always needs a rescan, and status -2 only once expired; any other status never
        // does.
        return (this.status == -1 || (this.status == -2 && isExpired()));
    }

    public boolean isClean() {

        // Requires status 0 and a zero validity period, so a record that has a period is never
        // clean.
        return this.status == 0 && this.validityPeriod == 0;
    }

    public boolean isFresh() {
        return this.validityPeriod > 0 && !isExpired();
    }

    /**
     * Returns the current flag, then sets it when the record is not fresh.
     */
    public boolean consumeFlag() {

        boolean value = flagged;
        // A fresh record clears the flag. On a stale record, two calls in a row return false and
        // then true.
        flagged = !isFresh();

        return value;
    }

    @NonNull
    @Override
    public String toString() {
        return super.toString();
    }
}
