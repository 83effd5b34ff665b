package work.remote;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.work.multiprocess.IWorkManagerImplCallback;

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
     * @param callback A {@link IWorkManagerImplCallback} to return data with
     */
    void invoke(@NonNull T value, @NonNull IWorkManagerImplCallback callback) throws Throwable;
}
