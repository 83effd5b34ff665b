// Stand-in for Flutter's Android embedding (not served by any registry): only the members this project calls.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** The host activity's side of an engine (FlutterEngine.getActivityControlSurface()). */
public interface ActivityControlSurface {
    /** Attaches every ActivityAware plug-in, or re-attaches after detachFromActivityForConfigChanges. */
    void attachToActivity(@NonNull Activity activity);

    void detachFromActivityForConfigChanges();

    void detachFromActivity();

    /** @return true if a listener handled the result */
    boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data);

    /** @return true if a listener handled the result */
    boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
}
