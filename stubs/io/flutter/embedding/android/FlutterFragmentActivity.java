// Stand-in for Flutter's Android embedding (not served by any registry): only the members this project calls.
package io.flutter.embedding.android;

import androidx.fragment.app.FragmentActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * FragmentActivity (for androidx.fragment, biometric prompts and ComponentActivity callers) hosting one engine (no UI): creates it (or takes provideFlutterEngine's), lets the
 * subclass add plug-ins in configureFlutterEngine, attaches the plug-ins to this activity and
 * forwards activity and permission results to them.
 */
public class FlutterFragmentActivity extends FragmentActivity {
    private FlutterEngine flutterEngine;
    private boolean ownsEngine;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = provideFlutterEngine(this);
        ownsEngine = flutterEngine == null;
        if (ownsEngine) {
            flutterEngine = new FlutterEngine(this);
        }
        configureFlutterEngine(flutterEngine);
        flutterEngine.getActivityControlSurface().attachToActivity(this);
    }

    /** Return an existing (e.g. cached) engine to use it instead of a new one; it is then not destroyed here. */
    @Nullable
    public FlutterEngine provideFlutterEngine(@NonNull Context context) {
        return null;
    }

    /** Hook for the subclass: register plug-ins, e.g. flutterEngine.getPlugins().add(...). */
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    }

    /** Hook called before the engine is detached in onDestroy. */
    public void cleanUpFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    }

    @Nullable
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (flutterEngine != null) {
            flutterEngine.getActivityControlSurface().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (flutterEngine != null) {
            flutterEngine.getActivityControlSurface()
                    .onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        if (flutterEngine != null) {
            cleanUpFlutterEngine(flutterEngine);
            flutterEngine.getActivityControlSurface().detachFromActivity();
            if (ownsEngine) {
                flutterEngine.destroy();
            }
            flutterEngine = null;
        }
        super.onDestroy();
    }
}
