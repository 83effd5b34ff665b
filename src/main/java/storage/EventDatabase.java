/*
 * Shared EntryDatabase stored in the file Event.db at schema version 2. The first getInstance call
 * creates it.
 */
package storage;

import androidx.annotation.NonNull;

import app.context.AppContext;

public class EventDatabase extends EntryDatabase {
    public static EventDatabase instance;

    public EventDatabase(AppContext context) {
        super(context, "Event.db", 2);
    }

    public static synchronized EventDatabase getInstance(@NonNull AppContext context) {
        if (instance == null) {
            instance = new EventDatabase(context);
        }

        return instance;
    }
}
