/*
 * Entry database stored in Init.State.db that looks up entries by the numeric "id" field inside
 * their JSON and removes them by the "pkn" field. getEntriesById finds the rows for one id.
 * removeStaleEntries and removeEntryForPackage build on it and delete rows through deleteEntries.
 * getInstance creates one shared instance.
 */
package storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.errors.ExceptionReporter;
import app.events2.EventType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class InitStateDatabase extends EntryDatabase {
    public static InitStateDatabase instance;

    public final SQLiteDatabase db;

    public InitStateDatabase(AppContext context) {
        super(context, "Init.State.db", 2);

        // Queries here use db, while deletes go through the inherited database handle.
        db = getWritableDatabase();
    }

    public static synchronized InitStateDatabase getInstance(@NonNull AppContext context) {
        if (instance == null) {
            instance = new InitStateDatabase(context);
        }

        return instance;
    }

    /**
     * Finds rows whose stored JSON has this "id" (a substring match narrows the rows, the parsed
     * id must then be equal, so 25 does not match 256), oldest first, with no version filtering.
     * Returns null when nothing matches.
     */
    public ArrayList<StoredEntry> getEntriesById(int id) {
        ArrayList<StoredEntry> entries = new ArrayList<>();

        synchronized (this) {
            String selectionQuery = "json LIKE ?";

            // The pattern has no space after the colon, which matches the compact text that
            // JSONObject.toString writes. For id 25 it is %"id":25%, which also matches 256 until
            // the parsed check below.
            String[] args = {"%\"id\":" + id + "%"};

            Cursor cursor = db.query(
                    TABLE_ENTRY_NAME,
                    null,
                    selectionQuery,
                    args,
                    null,
                    null,
                    "t ASC",
                    null
            );

            if (cursor.moveToFirst()) {
                do {
                    String apiKey = cursor.getString(cursor.getColumnIndex("_id"));
                    String json = cursor.getString(cursor.getColumnIndex("json"));
                    String serverProvidedVersion = cursor.getString(cursor.getColumnIndex("v"));

                    try {
                        JSONObject stored = new JSONObject(json);
                        // ~id can never equal id, so a row without an "id" is skipped. For
                        // example, for id 25 the default is -26.
                        if (stored.optInt("id", ~id) == id) {
                            entries.add(new StoredEntry(apiKey, stored, serverProvidedVersion));
                        }
                    } catch (JSONException jex) {
                        ExceptionReporter.getInstance().handleException(jex);
                    }
                } while (cursor.moveToNext());

                cursor.close();

                // Null is also returned when rows matched the pattern but none had an equal id.
                return entries.isEmpty() ? null : entries;
            }

            cursor.close();
        }

        return null;
    }

    @SuppressWarnings("UnusedReturnValue")
    public Set<String> removeStaleEntries(int eventType, Set<String> currentApps) {
        List<String> toRemove = new ArrayList<>();
        Set<String> hasEvent = new HashSet<>();

        ArrayList<StoredEntry> entries = getEntriesById(eventType);

        if (entries != null) {
            for (StoredEntry e : entries) {
                String pkn;
                JSONObject json = e.json;

                try {
                    pkn = json.getString("pkn");
                } catch (Exception ex) {
                    continue;
                }

                if(currentApps != null && currentApps.contains(pkn)) {
                    continue;
                }

                toRemove.add(e.entryId);
                hasEvent.add(pkn);
            }

            if (toRemove.size() > 0) {
                deleteEntries(toRemove);
            }
        }

        return hasEvent;
    }

    /**
     * Deletes only the first matching app-install row. getEntriesById sorts by t ascending, so
     * that row is the oldest.
     */
    public void removeEntryForPackage(String packageName) {
        if (packageName == null || packageName.length() == 0) {
            return;
        }

        ArrayList<StoredEntry> entries = getEntriesById(EventType.LMB_GLOBAL_APP_INSTALL.getIntId());

        if (entries != null) {
            for (StoredEntry e : entries) {
                String pkn;
                JSONObject json = e.json;

                try {
                    pkn = json.getString("pkn");
                } catch (Exception ex) {
                    continue;
                }

                if(packageName.equals(pkn)) {
                    deleteEntries(Collections.singletonList(e.entryId));

                    break;
                }
            }
        }
    }
}
