package work.remote;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.UUID;

import futures.AsyncResult;

import androidx.work.Data;
import androidx.work.ProgressUpdater;

/**
 * Sends progress through the RemoteWorkManager for the context. The UUID is passed on as its
 * string form.
 */
public class RemoteProgressUpdater implements ProgressUpdater {

    /**
     * Updates the progress of the work with the given id.
     *
     * @param context The application {@link Context}
     * @param id      The {@link UUID} of the work being updated.
     * @param data    The {@link Data} data
     * @return The {@link AsyncResult} for this operation
     */
    @NonNull
    @Override
    public AsyncResult<Void> updateProgress(
            @NonNull Context context,
            @NonNull UUID id,
            @NonNull Data data) {

        // getInstance throws IllegalStateException when no RemoteWorkManager can be obtained.
        return RemoteWorkManager.getInstance(context)
                .updateProgress(id.toString(), data);
    }
}
