// Stand-in for Flutter's Android embedding (not served by any registry): only the members this project calls.
package io.flutter.embedding.engine.plugins;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** The plug-ins attached to one engine (FlutterEngine.getPlugins()). */
public interface PluginRegistry {
    /** Attaches the plug-in (and, if the engine has an activity, attaches it to that too). */
    void add(@NonNull FlutterPlugin plugin);

    boolean has(@NonNull Class<? extends FlutterPlugin> pluginClass);

    @Nullable
    FlutterPlugin get(@NonNull Class<? extends FlutterPlugin> pluginClass);

    void remove(@NonNull Class<? extends FlutterPlugin> pluginClass);

    void removeAll();
}
