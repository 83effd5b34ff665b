package alerting;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers, per alert content (the source app's package), the app category label the cloud
 * gave for it ("Messaging", "SMS App", "Browser", "Mail Client", "Social Media"), so later alerts
 * from the same app start with it as their note.
 */
public final class AlertNoteProvider {
    private static final AlertNoteProvider instance = new AlertNoteProvider();

    private final ConcurrentHashMap<String, String> notes = new ConcurrentHashMap<>();

    private AlertNoteProvider() {
    }

    @NonNull
    public static AlertNoteProvider getInstance() {
        return instance;
    }

    /**
     * @return the label last set for this content, or null when none was
     */
    @Nullable
    public String getNote(@NonNull String content) {
        return notes.get(content);
    }

    public void setNote(@NonNull String content, @NonNull String note) {
        notes.put(content, note);
    }
}
