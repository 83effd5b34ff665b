/*
 * Reads and writes the cache table behind the manager's in-memory map. Every method is
 * synchronized on the store, so an instance runs one database call at a time; the manager also
 * makes its calls under its cache write lock. saveEntry inserts or replaces a row and returns a
 * ScanRecord built from its own arguments, not re-read from disk.
 */
package app.cache2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.core.Environment2;
import tracker.ScanRecord;

import java.util.ArrayList;

public class CacheStore {
    public final SQLiteDatabase database;
    public final AppContext hostContext;
    public final Environment2 settings;

    public CacheStore(AppContext context) {
        this.hostContext = context;
        // Opening the writable database here runs the helper's create or upgrade step inside the
        // constructor, on whatever thread builds the store.
        this.database = new CacheDbHelper(context).getWritableDatabase();
        this.settings = Environment2.requireInstance();
    }

    public synchronized ArrayList<ScanRecord> listEntries() {
        String[] permsArray;
        ArrayList<ScanRecord> result = new ArrayList<>();
        System.currentTimeMillis();
        // Reads every column of every row, in no defined order.
        Cursor c = this.database.query("cache", null, null, null, null, null, null, null);
        if (c.moveToFirst()) {
            do {
                long scanTime = c.getLong(c.getColumnIndexOrThrow("t"));
                long validityPeriod = c.getLong(c.getColumnIndexOrThrow("ttl"));
                String packageName = c.getString(c.getColumnIndexOrThrow("pkg"));
                // Rows for packages the settings report as not installed are deleted while the
                // cursor is open, not returned, so each listing also prunes the table.
                if (this.settings.isPackageInstalled(packageName)) {
                    int status = c.getInt(c.getColumnIndexOrThrow("s"));
                    String md5Hash = c.getString(c.getColumnIndexOrThrow("md5"));
                    String signature = c.getString(c.getColumnIndexOrThrow("dexMd5"));
                    String permsStr = c.getString(c.getColumnIndexOrThrow("certs"));
                    // A null column gives a null array. An empty string gives a one-element array
                    // holding an empty string, because String.split returns the whole input when
                    // no separator is found.
                    if (permsStr != null) {
                        permsArray = permsStr.split(",");
                    } else {
                        permsArray = null;
                    }
                    result.add(new ScanRecord(packageName, md5Hash, signature, permsArray, status, scanTime, validityPeriod));
                } else {
                    this.database.delete("cache", "pkg = ?", new String[]{packageName});
                }
            } while (c.moveToNext());
        }
        c.close();
        return result;
    }

    public synchronized ScanRecord saveEntry(@NonNull String packageName, String md5Hash, String signature, String[] permissions, int status, long scanTime, long validityPeriod) {
        ContentValues cv = new ContentValues();
        cv.put("pkg", packageName);
        cv.put("md5", md5Hash);
        cv.put("dexMd5", signature);
        // Joined with commas, so an element that contains a comma comes back split: {"a,b","c"} is
        // stored as "a,b,c" and read as three elements.
        cv.put("certs", permissions != null ? TextUtils.join(",", permissions) : null);
        cv.put("s", Integer.valueOf(status));
        cv.put("t", Long.valueOf(scanTime));
        cv.put("ttl", Long.valueOf(validityPeriod));
        // replace is SQLite INSERT OR REPLACE. Because pkg, md5 and dexMd5 are each UNIQUE, any
        // existing row that matches one of them, even a row for another package, is deleted before
        // the new row goes in. Null values never conflict.
        this.database.replace("cache", null, cv);
        return new ScanRecord(packageName, md5Hash, signature, permissions, status, scanTime, validityPeriod);
    }

    public synchronized void deleteEntry(@NonNull String packageName) {
        this.database.delete("cache", "pkg = ?", new String[]{packageName});
    }

    public synchronized void deleteAll() {
        this.database.delete("cache", null, null);
    }
}
