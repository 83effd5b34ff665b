package com.bd.android.shared;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * A small SQLite helper: the observer creates and upgrades the schema, this class runs the
 * inserts, queries and deletes.
 */
public class DBGenericAdapter extends SQLiteOpenHelper {

    /** Owner of the schema. */
    public interface DBObserver {
        void onCreate(SQLiteDatabase db);

        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    private final DBObserver observer;

    public DBGenericAdapter(Context context, String name, int version, DBObserver observer) {
        super(context, name, null, version);
        this.observer = observer;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        observer.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        observer.onUpgrade(db, oldVersion, newVersion);
    }

    /** Row id, or -1 on failure. */
    public synchronized long insertRow(String table, ContentValues values) {
        return getWritableDatabase().insert(table, null, values);
    }

    /** Inserts all rows in one transaction. */
    public synchronized void insertRows(String table, List<ContentValues> rows) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues values : rows) db.insert(table, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized Cursor execRawQuery(String query, String[] args) {
        return getReadableDatabase().rawQuery(query, args);
    }

    public synchronized int deleteRows(String table, String whereClause) {
        return getWritableDatabase().delete(table, whereClause, null);
    }

    /** Deletes every row of the table. */
    public synchronized int deleteTable(String table) {
        return getWritableDatabase().delete(table, null, null);
    }
}
