/*
 * Keeps one JSON object of user info in memory and mirrors it to the "json" key of the
 * "LAMBADA_USER_INFO" preferences. getJson loads the stored value on first use. update replaces
 * the cached object only when its serialized text differs, then writes it on a new thread. Each
 * write carries a rising sequence number, and a thread that runs after a newer write has finished
 * skips its own, so older data cannot overwrite newer. Reads and updates lock the store itself,
 * while writes use a separate lock.
 */
package app.cloud3;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.context.AppContext;
import app.context.SafePreferences;
import app.errors.ExceptionReporter;
import app.logging.LmbLogger;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class UserInfoStore {

    public static UserInfoStore instance;
    public final AppContext storage;
    public final ExceptionReporter logger;
    public final String tag;
    public final LmbLogger idSource;

    public JSONObject cachedJson;
    public SafePreferences prefs;
    /**
     * Set by every setCachedJson, even with null, so a missing or unreadable stored value is not
     * read again.
     */
    public boolean loaded = false;

    private final Object saveLock = new Object();
    private final AtomicLong saveSeq = new AtomicLong();
    /**
     * Highest sequence number already written; touched only under saveLock.
     */
    private long savedSeq = 0;

    public UserInfoStore(
            @NonNull AppContext storage,
            @NonNull ExceptionReporter logger,
            @NonNull LmbLogger idSource) {
        this.storage = storage;
        this.logger = logger;
        this.idSource = idSource;
        this.tag = idSource.getTag(this);
    }

    public static synchronized UserInfoStore getInstance(@NonNull AppContext context) {
        if (instance == null) {
            instance = new UserInfoStore(context, ExceptionReporter.getInstance(), LmbLogger.getInstance());
        }

        return instance;
    }

    public synchronized boolean update(@NonNull JSONObject json) {
        Objects.requireNonNull(json);
        // update does not call load, so before the first load the cache is null and any update
        // counts as a change and is saved.
        JSONObject current = getCachedJson();
        if (current == null || !sameJson(current, json)) {
            setCachedJson(json);
            saveAsync(json);
            return true;
        }

        return false;
    }

    public boolean sameJson(@NonNull JSONObject lhs, @NonNull JSONObject rhs) {
        try {
            // Compares serialized text, so the same content serialized differently counts as a
            // change.
            return lhs.toString().equals(rhs.toString());
        } catch (Exception e) {
            logger.handleException(e);
            return false;
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public synchronized boolean load() {
        if (isLoaded()) {
            return false;
        }

        // A missing key or a parse failure gives null, which is still cached and marks the store
        // loaded.
        JSONObject json = loadFromPrefs();
        setCachedJson(json);
        return true;
    }

    @Nullable
    public synchronized JSONObject getJson() {
        load();
        return getCachedJson();
    }

    @Nullable
    public JSONObject getCachedJson() {
        return cachedJson;
    }

    public void setCachedJson(@Nullable JSONObject json) {
        this.cachedJson = json;
        markLoaded();
    }

    public void markLoaded() {
        loaded = true;
    }

    @Nullable
    public JSONObject loadFromPrefs() {
        String raw = readRawJson();
        return raw == null ? null : parseJson(raw);
    }

    @Nullable
    public String readRawJson() {
        return getPrefs().getString("json", null);
    }

    @Nullable
    public JSONObject parseJson(@NonNull String raw) {
        try {
            return new JSONObject(raw);
        } catch (Exception e) {
            logger.handleException(e);
            return null;
        }
    }

    /**
     * Each call starts its own thread; a thread skips its save if a later call has already saved.
     */
    public Thread saveAsync(@NonNull JSONObject json) {
        final long seq = saveSeq.incrementAndGet();
        Thread saver = new Thread(() -> {
            synchronized (saveLock) {
                // Example: calls 1, 2 and 3 start threads; if thread 3 saves first, savedSeq
                // becomes 3 and threads 1 and 2 return without writing.
                if (seq <= savedSeq) {
                    return;
                }
                savedSeq = seq;
                saveSync(json);
            }
        });
        saver.start();
        return saver;
    }

    public void saveSync(@NonNull JSONObject json) {
        String raw = toJsonString(json);
        // When serialization fails, nothing is written and the stored value stays as it was.
        if (raw != null) {
            saveRawJson(raw);
        }
    }

    @Nullable
    public String toJsonString(@NonNull JSONObject json) {
        try {
            return json.toString();
        } catch (Exception e) {
            logger.handleException(e);
            return null;
        }
    }

    public void saveRawJson(@NonNull String raw) {
        SafePreferences.SafeEditor editor = getPrefs().edit();
        editor.putString("json", raw);
        editor.apply();
    }

    @NonNull
    public synchronized SafePreferences getPrefs() {
        if (prefs == null) {
            prefs = storage.getPreferences("LAMBADA_USER_INFO");
        }

        return prefs;
    }

}
