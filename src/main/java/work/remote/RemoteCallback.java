package work.remote;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.work.multiprocess.c_2;

/**
 * Implementations report results through the callback, not a return value, and may throw any
 * Throwable.
 */
@SuppressLint("LambdaLast")
public interface RemoteCallback<T> {
    /**
     * Handles a value and reports back through the given callback.
     *
     * @param value    The value to handle
     * @param callback A {@link c_2} to return data with
     */
    void invoke(@NonNull T value, @NonNull c_2 callback) throws Throwable;
}
