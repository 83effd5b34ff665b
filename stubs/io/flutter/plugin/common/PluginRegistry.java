// Stand-in for Flutter's Android embedding (not served by any registry): only the members this project calls.
package io.flutter.plugin.common;

import android.content.Intent;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** Holder of the activity callback interfaces plug-ins register on an ActivityPluginBinding. */
public interface PluginRegistry {
    interface ActivityResultListener {
        /** @return true when the result was handled */
        boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data);
    }

    interface RequestPermissionsResultListener {
        /** @return true when the result was handled */
        boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
    }
}
