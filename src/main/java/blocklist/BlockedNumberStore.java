package blocklist;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.context.AppContext;

import com.lantavia.zenlavex.alerts.data.urls.LambadaUrl;

/**
 * The entries the user excepted from alerts (added through ZenlaVexHelper.addNumber), kept in
 * private preferences. A checked URL equal to an entry is ignored by the scam check.
 */
public class BlockedNumberStore {
    private static BlockedNumberStore instance;

    private final SharedPreferences preferences;
    private final Set<String> entries;

    private BlockedNumberStore(@NonNull AppContext context) {
        this.preferences = context.getPreferences("scam_alert_blocked_numbers");
        this.entries = new HashSet<>(preferences.getStringSet("ENTRIES", new HashSet<>()));
    }

    @NonNull
    public static synchronized BlockedNumberStore getInstance(@NonNull AppContext context) {
        if (instance == null) {
            instance = new BlockedNumberStore(context);
        }
        return instance;
    }

    public synchronized void add(@NonNull String entry) {
        if (entries.add(entry)) {
            save();
        }
    }

    public synchronized void remove(@NonNull String entry) {
        if (entries.remove(entry)) {
            save();
        }
    }

    public synchronized void clear() {
        entries.clear();
        save();
    }

    @NonNull
    public synchronized List<String> getNumbers() {
        return new ArrayList<>(entries);
    }

    public synchronized boolean shouldIgnore(@NonNull LambadaUrl url) {
        return entries.contains(url.getUrl());
    }

    private void save() {
        preferences.edit().putStringSet("ENTRIES", new HashSet<>(entries)).apply();
    }
}
