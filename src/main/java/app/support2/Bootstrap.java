/*
 * Wraps the Android context in the shared AppContext and initializes Environment2 with it.
 */
package app.support2;

import android.content.Context;

import androidx.annotation.NonNull;

import app.core.Environment2;
import app.context.AppContext;

public class Bootstrap {
    public static void start(@NonNull final Context context) {
        Environment2.initialize(AppContext.getInstance(context));
    }
}
