/*
 * Keeps one record per package in an SQLite table of JSON text and mirrors the records in an
 * in-memory map. Each record holds the install source, the first-install and last-update times,
 * and the elapsed time and boot count from when it was added. getInstance creates the shared
 * instance, whose constructor opens the database and loads each row that parses into the map.
 * getAppInstallInfo reads only from the map. put and removePackage change the map and then write
 * or delete the row, and the static lock serializes the database and cursor calls. AppInstallInfo
 * converts records to and from JSON, and InstallTimes holds their times.
 */
package storage;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.core.Environment2;
import app.errors.ExceptionReporter;
import app.logging.LmbLogger;
import tracker.PackageName;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfoDatabase extends SQLiteOpenHelper {
    private static final String TABLE_ENTRY_NAME            = "app_info";
    private static final String COLUMN_ENTRY_ROW_ID_NAME    = "pkn";
    private static final String COLUMN_ENTRY_JSON_NAME      = "json";

    /**
     * Guards the queries, writes and cursor steps in this class. Java monitors are reentrant, so
     * save can call hasPackage while it already holds the lock.
     */
    public static final Object lock = new Object();
    public static final ExceptionReporter logger = ExceptionReporter.getInstance();
    public static final LmbLogger log = LmbLogger.getInstance();
    public static final String tag = log.getClassTag(AppInfoDatabase.class);

    /**
     * Assigned once, by the first getInstance call.
     */
    public static AppInfoDatabase instance = null;


    public final Environment2 config;

    public final SQLiteDatabase database;
    /**
     * Keyed by package name. loadCache and put fill it, and removePackage drops single entries
     * from it.
     */
    public final ConcurrentHashMap<String, AppInstallInfo> cache = new ConcurrentHashMap<>();


    public AppInfoDatabase(AppContext context) {
        // Schema version 2. A file at any other version has its table dropped and recreated, which
        // loses the stored records.
        super(context, "App.Info.db", null, 2);

        this.config = Environment2.requireInstance();
        // Opening a new file runs onCreate here, so the table exists before loadCache queries it.
        this.database = getWritableDatabase();

        loadCache();
    }

    @NonNull
    public static synchronized AppInfoDatabase getInstance(@NonNull AppContext context) {
        if (instance == null) {
            instance = new AppInfoDatabase(context);
        }

        return instance;
    }

    /**
     * A package already in the cache only has its last-update time refreshed from pi. The source,
     * install realtime and boot count from the first put are kept. In both cases the whole record
     * is then rewritten to the table.
     */
    public final void put(@NonNull AppContext context, @NonNull PackageInfo pi, PackageName source, long installRealtime, long bootCount) {
        AppInstallInfo info = cache.get(pi.packageName);

        if (info != null) {
            info.update(pi);
        } else {
            info = new AppInstallInfo(pi, source, installRealtime, bootCount);
            cache.put(info.packageName, info);
        }

        save(info);
    }

    /**
     * When fullEvent is false, the record stores 0 for both the install realtime and the boot
     * count.
     */
    public void addPackage(@NonNull AppContext context, @NonNull PackageInfo pi, PackageName source, boolean fullEvent) {
        long installRealtime = 0L;
        long bootCount = 0L;

        if (fullEvent) {
            installRealtime = SystemClock.elapsedRealtime();
            bootCount = config.getBootCount();
        }

        put(context, pi, source, installRealtime, bootCount);
    }

    /**
     * pkn is the primary key, so the count is 0 or 1.
     */
    public final boolean hasPackage(@NonNull SQLiteDatabase database, @NonNull String pkn) {
        synchronized (lock) {
            Cursor cursor = database.query(
                    TABLE_ENTRY_NAME,
                    new String[]{COLUMN_ENTRY_ROW_ID_NAME},
                    "pkn = ?",
                    new String[]{pkn},
                    null,
                    null,
                    null
            );

            boolean hasRows = (cursor.getCount() > 0);

            cursor.close();

            return hasRows;
        }
    }

    /**
     * Returns null for a null name or for a package that is not cached. The database is never
     * queried here.
     */
    public AppInstallInfo getAppInstallInfo(String pkn) {
        if (pkn == null) {
            return null;
        }

        return cache.get(pkn);
    }

    /**
     * The lock is taken for each cursor step rather than for the whole loop, so JSON parsing runs
     * without holding it. Rows with null or unparsable JSON are reported and skipped, but they
     * stay in the table. An empty table leaves the cache unchanged.
     */
    @SuppressLint("Range")
    public final void loadCache() {

        Cursor cursor;

        synchronized (lock) {
            cursor = database.query(
                    TABLE_ENTRY_NAME,
                    new String[]{COLUMN_ENTRY_JSON_NAME},
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
            );

            if (!cursor.moveToFirst()) {
                cursor.close();
                return;
            }
        }

        boolean hasNext;

        do {
            String appInfoJson;

            synchronized (lock) {
                appInfoJson = cursor.getString(cursor.getColumnIndex(COLUMN_ENTRY_JSON_NAME));
            }

            if (appInfoJson == null) {
                logger.handleException(new NullPointerException("data"));
            } else {
                try {
                    JSONObject json = new JSONObject(appInfoJson);
                    AppInstallInfo info = AppInstallInfo.fromJson(json);

                    if (info != null) {
                        log.debug(tag, "Adding AppInstallInfo for package to cache: " + info.packageName);

                        cache.put(info.packageName, info);
                    }
                } catch (JSONException jex) {
                    logger.handleException(jex);
                }
            }

            synchronized (lock) {
                hasNext = cursor.moveToNext();
            }
        } while (hasNext);

        synchronized (lock) {
            cursor.close();
        }
    }

    /**
     * Acts as an insert-or-update. The existence check and the write share one synchronized block,
     * so no other locked call can insert the same key between them. The key column is set only on
     * insert, while an update matches the row by it.
     */
    public final void save(@NonNull AppInstallInfo info) {
        JSONObject value = AppInstallInfo.toJson(info);
        ContentValues values = new ContentValues();

        values.put(COLUMN_ENTRY_JSON_NAME, value.toString());

        synchronized (lock) {
            if (hasPackage(database, info.packageName)) {
                database.update(TABLE_ENTRY_NAME, values, COLUMN_ENTRY_ROW_ID_NAME + " = ?", new String[]{info.packageName});
            } else {
                values.put(COLUMN_ENTRY_ROW_ID_NAME, info.packageName);

                database.insert(TABLE_ENTRY_NAME, null, values);
            }
        }
    }

    /**
     * Deletes the row whose key equals the package name. The key is compared exactly, with no
     * pattern matching.
     */
    public void removePackage(@NonNull String packageName) {
        // The cache entry is removed first. A failed delete is reported rather than thrown, and
        // the cache entry stays removed.
        cache.remove(packageName);

        String selection = COLUMN_ENTRY_ROW_ID_NAME + " = ?";
        String[] selectionArgs = {packageName};

        try {
            synchronized (lock) {
                database.delete(TABLE_ENTRY_NAME, selection, selectionArgs);
            }
        } catch (SQLException sqle) {
            logger.handleException(sqle);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // The text primary key on pkn allows only one row per package.
        String DATABASE_CREATE = "CREATE TABLE " + TABLE_ENTRY_NAME +
            " (" + COLUMN_ENTRY_ROW_ID_NAME + " TEXT PRIMARY KEY," +
            COLUMN_ENTRY_JSON_NAME + " TEXT)";

        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Any version change discards all stored records instead of migrating them.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_ENTRY_NAME);

        onCreate(database);
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        onUpgrade(database, oldVersion, newVersion);
    }

    /**
     * Serialized under short JSON keys. toJsonObject writes the same keys that parseJson reads.
     */
    public static class AppInstallInfo {
        private static final String KEY_PACKAGE_NAME = "pkn";
        private static final String KEY_SOURCE = "src";
        private static final String KEY_INSTALL_REALTIME = "rit";
        private static final String KEY_FIRST_INSTALL = "fit";
        private static final String KEY_LAST_UPDATE = "lut";
        private static final String KEY_BOOT_COUNT = "bc";

        @NonNull
        public final String packageName;

        public final String source;

        @NonNull
        public final InstallTimes installTimes;


        public AppInstallInfo(@NonNull PackageInfo pi, PackageName source, long installRealtime, long bootCount) {
            this.packageName = pi.packageName;
            this.source = (source != null ? source.toString() : null);

            this.installTimes = new InstallTimes(pi, installRealtime, bootCount);
        }

        public AppInstallInfo(@NonNull String packageName, String source, long firstInstallTime, long lastUpdateTime, long installRealtime, long bootCount) {
            this.packageName = packageName;
            this.source = source;

            this.installTimes = new InstallTimes(firstInstallTime, lastUpdateTime, installRealtime, bootCount);
        }

        /**
         * The source key is optional and a missing one gives null. Any other key that is missing
         * or not a number causes the exception to be reported and null to be returned.
         */
        public static AppInstallInfo parseJson(@NonNull JSONObject json) {
            try {
                String packageName = json.getString(KEY_PACKAGE_NAME);
                String source = null;

                try {
                    source = json.getString(KEY_SOURCE);
                } catch (JSONException e) {

                }

                long installRealtime = json.getLong(KEY_INSTALL_REALTIME);
                long firstInstallTime = json.getLong(KEY_FIRST_INSTALL);
                long lastUpdateTime = json.getLong(KEY_LAST_UPDATE);
                long bootCount = json.getLong(KEY_BOOT_COUNT);

                return new AppInstallInfo(packageName, source, firstInstallTime, lastUpdateTime, installRealtime, bootCount);
            } catch (JSONException jex) {
                logger.handleException(jex);
            }

            return null;
        }

        public static JSONObject toJson(AppInstallInfo info) {
            return info.toJsonObject();
        }

        public static AppInstallInfo fromJson(JSONObject json) {
            return parseJson(json);
        }

        @NonNull
        public final JSONObject toJsonObject() {
            JSONObject json = new JSONObject();

            try {
                json.put(KEY_PACKAGE_NAME, packageName);
                // org.json's put with a null value removes the key, so a null source is written as
                // an absent key, which parseJson reads back as null.
                json.put(KEY_SOURCE, this.source);
                json.put(KEY_INSTALL_REALTIME, installTimes.getInstallRealtime());
                json.put(KEY_FIRST_INSTALL, installTimes.getFirstInstallTime());
                json.put(KEY_LAST_UPDATE, installTimes.getLastUpdateTime());
                json.put(KEY_BOOT_COUNT, installTimes.getBootCount());
            } catch (JSONException jex) {
                logger.handleException(jex);
            }

            return json;
        }

        /**
         * Only the last-update time changes. The other fields are final.
         */
        public void update(@NonNull PackageInfo pi) {
            installTimes.setLastUpdateTime(pi);
        }
    }

    /**
     * firstInstallTime and lastUpdateTime come from PackageInfo. installRealtime and bootCount are
     * given by the caller and are 0 when no full event was recorded. Only lastUpdateTime can
     * change after construction.
     */
    public static class InstallTimes {
        public final long firstInstallTime;
        public final long bootCount;
        public final long installRealtime;

        public long lastUpdateTime;

        public InstallTimes(@NonNull PackageInfo pi, long installRealtime, long bootCount) {
            this(pi.firstInstallTime, pi.lastUpdateTime, installRealtime, bootCount);
        }

        public InstallTimes(long firstInstallTime, long lastUpdateTime, long installRealtime, long bootCount) {
            this.firstInstallTime = firstInstallTime;
            this.lastUpdateTime = lastUpdateTime;
            this.installRealtime = installRealtime;
            this.bootCount = bootCount;
        }

        public long getFirstInstallTime() {
            return firstInstallTime;
        }

        public long getBootCount() {
            return bootCount;
        }

        public long getLastUpdateTime() {
            return lastUpdateTime;
        }

        public long getInstallRealtime() {
            return installRealtime;
        }

        public void setLastUpdateTime(@NonNull PackageInfo pi) {
            this.lastUpdateTime = pi.lastUpdateTime;
        }
    }
}
