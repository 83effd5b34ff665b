package cache;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.ConcurrentHashMap;

import accessibility.AccessibilityData;
import app.control.ControlConfig;

/**
 * In-process cache of the cloud's behaviour verdicts (ControlConfig), one per package, kept until
 * the package changes or the control stage asks for a rescan.
 */
public class CacheStore {
    private static CacheStore instance;

    private final ConcurrentHashMap<String, ControlConfig> entries = new ConcurrentHashMap<>();

    @NonNull
    public static synchronized CacheStore forContext(@NonNull Context context) {
        if (instance == null) {
            instance = new CacheStore();
        }
        return instance;
    }

    @Nullable
    public ControlConfig get(@NonNull AccessibilityData data) {
        return entries.get(data.getName());
    }

    public void put(@NonNull AccessibilityData data, @NonNull ControlConfig control) {
        entries.put(data.getName(), control);
    }

    public void remove(@NonNull String key) {
        entries.remove(key);
    }

    public void clear() {
        entries.clear();
    }
}
