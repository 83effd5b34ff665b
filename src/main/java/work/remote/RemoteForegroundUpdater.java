package work.remote;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ForegroundInfo;

import java.util.UUID;

import futures.AsyncResult;

import androidx.work.ForegroundUpdater;

/**
 * Sends foreground metadata through the RemoteWorkManager for the context. The id stays a UUID
 * here, unlike progress updates.
 */
public class RemoteForegroundUpdater implements ForegroundUpdater {
    /**
     * Sets the foreground metadata for the work with the given id.
     *
     * @param context        The application {@link Context}
     * @param id             The {@link UUID} of the work
     * @param foregroundInfo The {@link ForegroundInfo} metadata for the work
     * @return The {@link AsyncResult} for this request
     */
    @NonNull
    @Override
    public AsyncResult<Void> setForegroundAsync(
            @NonNull Context context,
            @NonNull UUID id,
            @NonNull ForegroundInfo foregroundInfo) {
        // getInstance throws IllegalStateException when no RemoteWorkManager can be obtained.
        return RemoteWorkManager.getInstance(context).setForeground(id, foregroundInfo);
    }
}
