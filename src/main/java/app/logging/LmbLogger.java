/*
 * Logger that writes to android.util.Log with every tag prefixed by "LMB/", and prints nothing
 * while enabled is false, which is its starting value. Tags come from class simple names,
 * shortened on older Android versions so the prefixed tag fits the platform's tag length limit.
 */
package app.logging;

import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import app.core.QueueProcessor;

public class LmbLogger implements Logger {
    /**
     * Starts false, so a fresh instance stays silent until this field is set.
     */
    public boolean enabled = false;
    public static LmbLogger instance;

    public static synchronized LmbLogger getInstance() {
        if(instance == null) {
            instance = new LmbLogger();
        }
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void verbose(String tag, String message) {
        if (enabled) Log.v("LMB/" + tag, message);
    }

    public void debug(String tag, String message) {
        if (enabled) Log.d("LMB/" + tag, message);
    }

    public void info(String tag, String message) {
        if (enabled) Log.i("LMB/" + tag, message);
    }

    public void warning(String tag, String message) {
        if (enabled) Log.w("LMB/" + tag, message);
    }

    public void error(String tag, String message) {
        if (enabled) Log.e("LMB/" + tag, message);
    }

    public void error(String tag, String message, Throwable throwable) {
        if (enabled) Log.e("LMB/" + tag, message, throwable);
    }

    @NonNull
    @Override
    public String getTag(@NonNull Class<?> cls) {
        String name = cls.getSimpleName();
        // On API 25 and below Android limits log tags to 23 characters. Four for "LMB/" plus 19
        // fits exactly, so a 30-character simple name keeps only its first 19.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            final int length = name.length();
            final int maxLength = 19;
            if (length > maxLength) {
                return name.substring(0, maxLength);
            }
        }
        return name;
    }

    @NonNull
    public String getTag(@NonNull Object clazz) {
        // Uses the runtime class, so a subclass instance gets the subclass's name.
        return getTag(clazz.getClass());
    }

    /** Same as getTag(Class). */
    @NonNull
    public String getClassTag(@NonNull Class<?> cls) {
        return getTag(cls);
    }

    /** Same as getTag(Object): the tag of the object's runtime class. */
    @NonNull
    public String getObjectTag(@NonNull Object object) {
        return getTag(object.getClass());
    }

    /** The tag of the processor's runtime class, so each QueueProcessor subclass gets its own. */
    @NonNull
    public String getProcessorTag(@NonNull QueueProcessor<?> processor) {
        return getTag(processor.getClass());
    }
}
