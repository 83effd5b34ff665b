// Stand-in for Flutter's Android embedding (not served by any registry): only the members this project calls.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityControlSurface;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Plug-ins of one engine and their connection to the current activity. */
final class FlutterEngineConnectionRegistry implements PluginRegistry, ActivityControlSurface {
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private Binding activityBinding;
    private boolean detachedForConfigChange;

    FlutterEngineConnectionRegistry(Context applicationContext, FlutterEngine engine) {
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(
                applicationContext, engine, engine.getDartExecutor().getBinaryMessenger());
    }

    // ---- PluginRegistry ----

    @Override
    public synchronized void add(FlutterPlugin plugin) {
        if (plugins.containsKey(plugin.getClass())) {
            return;
        }
        plugins.put(plugin.getClass(), plugin);
        plugin.onAttachedToEngine(pluginBinding);
        if (plugin instanceof ActivityAware && activityBinding != null) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    @Override
    public synchronized boolean has(Class<? extends FlutterPlugin> pluginClass) {
        return plugins.containsKey(pluginClass);
    }

    @Override
    public synchronized FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
        return plugins.get(pluginClass);
    }

    @Override
    public synchronized void remove(Class<? extends FlutterPlugin> pluginClass) {
        FlutterPlugin plugin = plugins.remove(pluginClass);
        if (plugin == null) {
            return;
        }
        if (plugin instanceof ActivityAware && activityBinding != null) {
            ((ActivityAware) plugin).onDetachedFromActivity();
        }
        plugin.onDetachedFromEngine(pluginBinding);
    }

    @Override
    public synchronized void removeAll() {
        for (Class<? extends FlutterPlugin> pluginClass : new ArrayList<>(plugins.keySet())) {
            remove(pluginClass);
        }
    }

    synchronized void destroy() {
        detachFromActivity();
        removeAll();
    }

    // ---- ActivityControlSurface ----

    @Override
    public synchronized void attachToActivity(Activity activity) {
        boolean reattach = detachedForConfigChange;
        detachedForConfigChange = false;
        if (activityBinding != null) {
            detachFromActivity();
        }
        activityBinding = new Binding(activity);
        for (ActivityAware aware : activityAware()) {
            if (reattach) {
                aware.onReattachedToActivityForConfigChanges(activityBinding);
            } else {
                aware.onAttachedToActivity(activityBinding);
            }
        }
    }

    @Override
    public synchronized void detachFromActivityForConfigChanges() {
        if (activityBinding == null) {
            return;
        }
        for (ActivityAware aware : activityAware()) {
            aware.onDetachedFromActivityForConfigChanges();
        }
        activityBinding = null;
        detachedForConfigChange = true;
    }

    @Override
    public synchronized void detachFromActivity() {
        detachedForConfigChange = false;
        if (activityBinding == null) {
            return;
        }
        for (ActivityAware aware : activityAware()) {
            aware.onDetachedFromActivity();
        }
        activityBinding = null;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Binding binding;
        synchronized (this) {
            binding = activityBinding;
        }
        boolean handled = false;
        if (binding != null) {
            for (ActivityResultListener listener : binding.resultListeners) {
                handled = listener.onActivityResult(requestCode, resultCode, data) || handled;
            }
        }
        return handled;
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Binding binding;
        synchronized (this) {
            binding = activityBinding;
        }
        boolean handled = false;
        if (binding != null) {
            for (RequestPermissionsResultListener listener : binding.permissionListeners) {
                handled = listener.onRequestPermissionsResult(requestCode, permissions, grantResults) || handled;
            }
        }
        return handled;
    }

    private List<ActivityAware> activityAware() {
        List<ActivityAware> result = new ArrayList<>();
        for (FlutterPlugin plugin : plugins.values()) {
            if (plugin instanceof ActivityAware) {
                result.add((ActivityAware) plugin);
            }
        }
        return result;
    }

    private static final class Binding implements ActivityPluginBinding {
        private final Activity activity;
        final Set<ActivityResultListener> resultListeners = new CopyOnWriteArraySet<>();
        final Set<RequestPermissionsResultListener> permissionListeners = new CopyOnWriteArraySet<>();

        Binding(Activity activity) {
            this.activity = activity;
        }

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public void addActivityResultListener(ActivityResultListener listener) {
            resultListeners.add(listener);
        }

        @Override
        public void removeActivityResultListener(ActivityResultListener listener) {
            resultListeners.remove(listener);
        }

        @Override
        public void addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
            permissionListeners.add(listener);
        }

        @Override
        public void removeRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
            permissionListeners.remove(listener);
        }
    }
}
