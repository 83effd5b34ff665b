package io.flutter.plugins;

import androidx.annotation.NonNull;
import io.flutter.embedding.engine.FlutterEngine;

/** Registers the app's plug-ins on an engine, as the Flutter tool's generated registrant does. */
public final class GeneratedPluginRegistrant {
    private GeneratedPluginRegistrant() {
    }

    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new com.lantavia.evrovio.EvrovioPlugin());
        flutterEngine.getPlugins().add(new app.res.ids.LokiPlugin());
    }
}
