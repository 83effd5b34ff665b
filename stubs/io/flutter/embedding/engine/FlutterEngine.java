// Stand-in for Flutter's Android embedding (not served by any registry): only the members this project calls.
package io.flutter.embedding.engine;

import android.content.Context;
import androidx.annotation.NonNull;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityControlSurface;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** An engine without Dart: a messenger, its plug-ins and their activity connection. */
public class FlutterEngine {

    public interface EngineLifecycleListener {
        void onPreEngineRestart();

        void onEngineWillDestroy();
    }

    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterEngineConnectionRegistry pluginRegistry;
    private final Set<EngineLifecycleListener> lifecycleListeners = new CopyOnWriteArraySet<>();

    public FlutterEngine(@NonNull Context context) {
        Context app = context.getApplicationContext();
        pluginRegistry = new FlutterEngineConnectionRegistry(app != null ? app : context, this);
    }

    @NonNull
    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    @NonNull
    public PluginRegistry getPlugins() {
        return pluginRegistry;
    }

    @NonNull
    public ActivityControlSurface getActivityControlSurface() {
        return pluginRegistry;
    }

    public void addEngineLifecycleListener(@NonNull EngineLifecycleListener listener) {
        lifecycleListeners.add(listener);
    }

    public void removeEngineLifecycleListener(@NonNull EngineLifecycleListener listener) {
        lifecycleListeners.remove(listener);
    }

    /** Tells lifecycle listeners, detaches all plug-ins and stops "executing Dart". */
    public void destroy() {
        for (EngineLifecycleListener listener : lifecycleListeners) {
            listener.onEngineWillDestroy();
        }
        pluginRegistry.destroy();
        dartExecutor.setExecutingDart(false);
    }
}
