// Stand-in for Flutter's Android embedding (not served by any registry): only the members this project calls.
package io.flutter.embedding.engine;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Process-wide map of engines by id. */
public final class FlutterEngineCache {
    private static final FlutterEngineCache INSTANCE = new FlutterEngineCache();

    private final Map<String, FlutterEngine> engines = new ConcurrentHashMap<>();

    private FlutterEngineCache() {
    }

    @NonNull
    public static FlutterEngineCache getInstance() {
        return INSTANCE;
    }

    public boolean contains(@NonNull String engineId) {
        return engines.containsKey(engineId);
    }

    @Nullable
    public FlutterEngine get(@NonNull String engineId) {
        return engines.get(engineId);
    }

    /** Stores the engine under engineId; a null engine removes the entry. */
    public void put(@NonNull String engineId, @Nullable FlutterEngine engine) {
        if (engine == null) {
            engines.remove(engineId);
        } else {
            engines.put(engineId, engine);
        }
    }

    public void remove(@NonNull String engineId) {
        engines.remove(engineId);
    }

    public void clear() {
        engines.clear();
    }
}
