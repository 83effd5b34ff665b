// Stand-in for Flutter's Android embedding (not served by any registry): only the members this project calls.
package io.flutter.embedding.engine.plugins.activity;

import androidx.annotation.NonNull;

/** Implemented by plug-ins that want the host activity. */
public interface ActivityAware {
    void onAttachedToActivity(@NonNull ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
