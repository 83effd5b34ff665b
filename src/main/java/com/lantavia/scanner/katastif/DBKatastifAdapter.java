/*
 * Keeps a SQLite table of file and package paths waiting to be uploaded, accessed through a
 * process-wide singleton over DBGenericAdapter. create must run before getInstance returns
 * anything but null. DBGenericAdapter calls back into onCreate and onUpgrade through the
 * DBObserver interface to build the table or add the bundle-id column. Rows are added one at a
 * time or in batches, read back as UploadData, and deleted by path or all together.
 */
package com.lantavia.scanner.katastif;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.DBGenericAdapter;

import java.util.ArrayList;

public class DBKatastifAdapter implements DBGenericAdapter.DBObserver {
	// Database
	private static final String DATABASE_NAME = "packages";
    /**
     * Version 2 introduced the BUNDLEID column; onUpgrade adds it to databases created at version
     * 1.
     */
    private static final int DATABASE_VERSION = 2;
    private static DBKatastifAdapter mInstance = null;
    private DBGenericAdapter mDBGenAdapter = null;
	
	//Table of packages not yet uploaded
	private static final String TABLE_NOT_UPLOADED = "not_uploaded";

    
	//Columns of the TABLE_NOT_UPLOADED
	private static final String KEY_ID = "ID";
	private static final String KEY_PKGNAME = "PKGNAME";
    private static final String KEY_ISFILE = "ISFILE";
    private static final String KEY_BUNDLEID = "BUNDLEID";
	
    public static void create(Context context) {
        // Later calls with another context are ignored once an instance exists.
        if (mInstance == null) {
            mInstance = new DBKatastifAdapter(context);
        }
    }
    
    private DBKatastifAdapter(Context context) {
        mDBGenAdapter = new DBGenericAdapter(context, DATABASE_NAME, DATABASE_VERSION, this);
    }

    public static DBKatastifAdapter getInstance() {
        return mInstance;
    }

    private void createNotUploadedTable(SQLiteDatabase db) {
    	// Create table for packages not yet uploaded
    	try {
    		// PKGNAME is unique, so SQLite allows at most one row per path; IF NOT EXISTS makes
    		// repeated creation harmless.
    		String query = "CREATE TABLE IF NOT EXISTS " + TABLE_NOT_UPLOADED + "(" +
    				KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
    				KEY_PKGNAME + " TEXT unique," +
                    KEY_ISFILE + " INTEGER, " +
                    KEY_BUNDLEID + " TEXT)";
    		db.execSQL(query);
    	} catch (SQLException e) {
    		// An SQLException is only logged, leaving the table possibly missing for later
    		// queries.
    		BDUtils.logDebugError(null, "SCAN SDK - DBHandler " + e.toString());
    	}
    	
    }

    public void addPackage(String pkgName, int isFile, String bundleId) {
        if (mDBGenAdapter == null)
            return;

        ContentValues values = new ContentValues();
        values.put(KEY_PKGNAME, pkgName); // Package Name
        values.put(KEY_ISFILE, isFile); // isFile flag
        values.put(KEY_BUNDLEID, bundleId); // Bundle id
        // Returns silently when the adapter is missing, so callers cannot tell whether the row was
        // stored.
        mDBGenAdapter.insertRow(TABLE_NOT_UPLOADED, values);
    }

    public void addPackage(String pkgName, int isFile) {
        addPackage(pkgName, isFile, null);
    }

    public void addPackages(ArrayList<UploadData> udata) {
        if (mDBGenAdapter == null)
            return;

        if (udata == null)
            return;

        // All rows are built first and handed to insertRows in one call; a null list returns
        // without touching the database.
        ArrayList<ContentValues> valuesList = new ArrayList<>(udata.size());

        for (UploadData item : udata) {
            ContentValues values = new ContentValues();
            values.put(KEY_PKGNAME, item.getPkgname()); // Package Name
            values.put(KEY_ISFILE, item.getIsFile()); // isFile flag
            values.put(KEY_BUNDLEID, item.getBundleId()); // Bundle id
            valuesList.add(values);
        }
        mDBGenAdapter.insertRows(TABLE_NOT_UPLOADED, valuesList);
    }

    public int countPackages() {
    	// -1 is returned when the query yields no cursor, so callers can tell a failure from an
    	// empty table (0).
    	int counter = -1; //in case library handling fails
    	
    	String query = "SELECT * FROM " + TABLE_NOT_UPLOADED;  
        
        Cursor cursor = mDBGenAdapter.execRawQuery(query, null);
        if (cursor != null) {
			int rows = cursor.getCount();
			counter = rows >= 0 ? rows : counter;

			cursor.close();
		}
        return counter;
    }
    
	public void deletePackage(String pkgName) {
		if (mDBGenAdapter == null)
			return;

		// sqlEscapeString quotes the value; String.valueOf turns a null name into the text "null",
		// which matches only a row with that literal path.
		String whereClause = KEY_PKGNAME + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(pkgName));

		// delete all rows that match the conditions
		mDBGenAdapter.deleteRows(TABLE_NOT_UPLOADED, whereClause);
	}
	
    public void deletePackages() {
        if (mDBGenAdapter == null)
            return;

        mDBGenAdapter.deleteTable(TABLE_NOT_UPLOADED);
    }
    
    public ArrayList<UploadData> getAllPackages() {
        if (mDBGenAdapter == null)
            return null;

        // Returns null when the adapter or the cursor is missing, and an empty list when the table
        // has no rows.
        String query = "SELECT  * FROM " + TABLE_NOT_UPLOADED;  
        Cursor cursor = mDBGenAdapter.execRawQuery(query, null);
        if (cursor == null)
            return null;

        ArrayList<UploadData> itemList = new ArrayList<>();
        if (cursor.moveToFirst()) {
            // Column indexes are looked up once before the loop rather than for every row.
            final int pkgIdx = cursor.getColumnIndex(KEY_PKGNAME);
            final int isFileIdx = cursor.getColumnIndex(KEY_ISFILE);
            final int bundleIdIdx = cursor.getColumnIndex(KEY_BUNDLEID);
            do {
                itemList.add(new UploadData(cursor.getString(pkgIdx), cursor.getInt(isFileIdx), cursor.getString(bundleIdIdx)));
            } while (cursor.moveToNext());
                                            
        }
        
        cursor.close();
        return itemList;
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		createNotUploadedTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only upgrades that cross from below version 2 get the column; a failure is logged and
        // the upgrade continues.
        if ((oldVersion < 2) && (newVersion >= 2)) {
            // add column BUNDLEID
            try {
                String query = "ALTER TABLE " + TABLE_NOT_UPLOADED + " ADD " + KEY_BUNDLEID + " TEXT";
                db.execSQL(query);
            } catch (SQLException e) {
                BDUtils.logDebugError(null, "SCAN SDK - DBHandler " + e.toString());
            }
        }

    }
}
