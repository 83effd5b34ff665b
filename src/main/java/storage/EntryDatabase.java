/*
 * Stores JSON entries in an SQLite table named entry, where each row has an integer id, the JSON
 * text, a timestamp in seconds and a version string. addEntry stamps new rows, and insertEntry
 * trims the oldest rows when the table grows past the limit from CyvaRoConfig. getEntries reads
 * the oldest rows as a batch that shares one version, then deletes any rows it met that had no
 * version or unreadable JSON. Subclasses choose the file name and schema version. Reads and writes
 * synchronize on the instance.
 */
package storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.lantavia.lambada.sql.CorruptedEntryException;

import app.context.AppContext;
import app.cyvaro.CyvaRoConfig;
import app.errors.ExceptionReporter;
import app.logging.LmbLogger;
import app.rules.PackageFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EntryDatabase extends SQLiteOpenHelper {
    static final String TABLE_ENTRY_NAME = "entry";
    private static final String COLUMN_ENTRY_ROW_ID_NAME = "_id";
    private static final String COLUMN_ENTRY_JSON_NAME = "json";
    private static final String COLUMN_ENTRY_TIMESTAMP_NAME = "t";
    private static final String COLUMN_ENTRY_VERSION_NAME = "v";

    public final CyvaRoConfig keyStore;
    public final ExceptionReporter logger = ExceptionReporter.getInstance();
    public final LmbLogger logFactory = LmbLogger.getInstance();

    public final String tag = logFactory.getTag(this);

    public final SQLiteDatabase database;



    public EntryDatabase(AppContext context, String name, int version) {
        super(context, name, null, version);

        keyStore = CyvaRoConfig.getInstance(context);

        // Opening a new file runs onCreate here, so the table exists before any query.
        database = getWritableDatabase();
    }

    /**
     * Reads at most limit rows, oldest first, and returns null when the table is empty or none of
     * those rows has a version. For example, given versions null, 3, 3, null, 4, 3: the first row
     * is deleted, the expected version becomes 3, the next two rows are returned, and the fourth
     * row is deleted. The scan stops at the row with version 4, so the last row waits for a later
     * call. A versioned row with bad JSON is deleted instead of returned, so the list can be
     * empty.
     */
    public ArrayList<StoredEntry> getEntries(int limit) {
        ArrayList<StoredEntry> entries = new ArrayList<>();
        ArrayList<String> corruptedIds = new ArrayList<>();


        synchronized (this) {
            Cursor cursor = database.query(
                    TABLE_ENTRY_NAME,
                    null,
                    null,
                    null,
                    null,
                    null,
                    "t ASC",
                    Integer.toString(limit)
            );

            if (!cursor.moveToFirst()) {
                cursor.close();
                return null;
            }

            boolean hasNext = true;
            boolean badVersion = false;
            String corruptedJson = null;
            String expectedVersion = null;

            // Skips leading rows with no version, collecting their ids for deletion. The cursor is
            // left on the first versioned row, whose version becomes the one the batch must match.
            while (expectedVersion == null) {
                expectedVersion = cursor.getString(cursor.getColumnIndex("v"));

                if (expectedVersion == null) {
                    String entryId = cursor.getString(cursor.getColumnIndex("_id"));

                    if (entryId != null) {
                        corruptedIds.add(entryId);
                    }

                    if (corruptedJson == null) {
                        corruptedJson = cursor.getString(cursor.getColumnIndex("json"));
                    }

                    badVersion = true;

                    if (!cursor.moveToNext()) {
                        hasNext = false;

                        break;
                    }
                }
            }

            if (badVersion) {
                logger.handleException(new CorruptedEntryException("current version corrupted",corruptedJson));
            }

            // Every row read had no version. Those rows are deleted and no batch is returned.
            if (!hasNext || cursor.isAfterLast()) {
                cursor.close();

                if (!corruptedIds.isEmpty()) {
                    deleteEntries(corruptedIds);
                }

                //No entries
                return null;
            }

            badVersion = false;
            corruptedJson = null;

            do {
                String entryId = cursor.getString(cursor.getColumnIndex("_id"));
                String json = cursor.getString(cursor.getColumnIndex("json"));
                String version = cursor.getString(cursor.getColumnIndex("v"));

                // A different version ends the batch, and later rows are left for another call.
                if (version != null && !version.equals(expectedVersion)) {
                    break;
                }

                if (version == null) {
                    if (corruptedJson == null) {
                        corruptedJson = json;
                    }

                    badVersion = true;
                    corruptedIds.add(entryId);
                } else {
                    try {
                        entries.add(new StoredEntry(entryId, new JSONObject(json), version));
                    } catch (JSONException jex) {
                        logFactory.error(tag, "Corrupt json found in database. Will delete it");

                        corruptedIds.add(entryId);

                        logger.handleException(jex);
                    }
                }
            } while (cursor.moveToNext());

            cursor.close();

            if (badVersion) {
                logger.handleException(new CorruptedEntryException("corrupted version in table", corruptedJson));
            }
        }

        if (!corruptedIds.isEmpty()) {
            deleteEntries(corruptedIds);
        }

        return entries;
    }

    /**
     * Matches only when the stored text is identical to _json.toString(), so key order and
     * formatting must equal what addEntry stored.
     */
    public boolean containsEntry(JSONObject _json) throws JSONException {
        ArrayList<StoredEntry> entries = new ArrayList<>();

        synchronized (this) {
            String selectionQuery = "json = ?";

            String[] args = {_json.toString()};

            Cursor cursor = database.query(
                    TABLE_ENTRY_NAME,
                    null,
                    selectionQuery,
                    args,
                    null,
                    null,
                    "t ASC",
                    null
            );

            boolean hasFirst = cursor.moveToFirst();
            cursor.close();

            return hasFirst;
        }
    }

	public void addEntry(JSONObject json) {

        ContentValues values = new ContentValues();
        values.put(COLUMN_ENTRY_JSON_NAME, json.toString());
        // Seconds since the epoch. Both getEntries and trimming order rows by this column.
        values.put("t", System.currentTimeMillis() / 1000);
        values.put("v", PackageFilter.getVersion());

        insertEntry(values);
    }

    public final synchronized void insertEntry(ContentValues values) {
        // Trims only when the count exceeds the limit by more than 1024, so deletes happen in
        // batches. For example, with a limit of 5000 and 6025 rows, the 1025 oldest rows are
        // deleted and the insert leaves 5001. With 6024 rows nothing is deleted.
        long currentCount = DatabaseUtils.queryNumEntries(database, TABLE_ENTRY_NAME);
        long limit = keyStore.getLocalEventsDbLimit();

        if (currentCount > limit + 1024) {
            long toDelete = currentCount - limit;

            String sql = String.format(Locale.ENGLISH,
                    "%s IN (SELECT %s FROM %s ORDER BY %s ASC LIMIT ?)",
                    COLUMN_ENTRY_ROW_ID_NAME,
                    COLUMN_ENTRY_ROW_ID_NAME,
                    TABLE_ENTRY_NAME,
                    COLUMN_ENTRY_TIMESTAMP_NAME);

            database.delete(TABLE_ENTRY_NAME, sql, new String[]{String.valueOf(toDelete)});
        }

        database.insert(TABLE_ENTRY_NAME, null, values);
    }

    /**
     * The ids are _id values read from the table and are joined into the IN list. A count
     * mismatch, such as ids that were already deleted, is reported and not thrown.
     */
    public synchronized void deleteEntries(List<String> ids) {
        String selectionQuery = " _ID IN (" + TextUtils.join(",", ids) + ")";

        int shouldDelete = ids.size();
        int result = database.delete(TABLE_ENTRY_NAME, selectionQuery, null);

        if (shouldDelete != result) {
            String report = String.format(Locale.UK, "Expected to delete %d, actually deleted %s", shouldDelete, result);

            logger.handleException(new Exception(report));
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        String DATABASE_CREATE = "CREATE TABLE " + TABLE_ENTRY_NAME +
                " (" + COLUMN_ENTRY_ROW_ID_NAME + " INTEGER PRIMARY KEY," +
                COLUMN_ENTRY_JSON_NAME + " TEXT, " +
                COLUMN_ENTRY_TIMESTAMP_NAME + " INTEGER, " +
                COLUMN_ENTRY_VERSION_NAME + " TEXT)";

        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Any version change discards all stored entries.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_ENTRY_NAME);

        onCreate(database);
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        onUpgrade(database, oldVersion, newVersion);
    }
}
