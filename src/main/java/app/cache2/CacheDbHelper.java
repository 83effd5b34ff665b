/*
 * Creates and versions the SQLite file that holds one row per scanned package: its hashes, a
 * comma-joined list, a status, a scan time and a time-to-live. Any version change, up or down,
 * wipes and recreates the table instead of migrating it.
 */
package app.cache2;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.context.AppContext;

public class CacheDbHelper extends SQLiteOpenHelper {
    public static final String CACHE_TB_CREATE = "CREATE TABLE cache (_id INTEGER PRIMARY KEY,pkg TEXT UNIQUE,md5 TEXT UNIQUE,dexMd5 TEXT UNIQUE,certs TEXT,s INTEGER,t INTEGER, ttl INTEGER)";
    public static final String CACHE_TB_DROP = "DROP TABLE IF EXISTS cache";

    public static final String DATABASE_NAME = "lambada_cache.db";

    public CacheDbHelper(AppContext context) {
        // The 2 is the schema version; changing it makes the next open run onUpgrade or
        // onDowngrade.
        super(context, DATABASE_NAME, null, 2);
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CACHE_TB_CREATE);
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping first means every cached row is lost on any version change, so the cache starts
        // empty afterwards.
        db.execSQL(CACHE_TB_DROP);
        db.execSQL(CACHE_TB_CREATE);
    }
}
