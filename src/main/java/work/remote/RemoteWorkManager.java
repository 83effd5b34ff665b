package work.remote;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ForegroundInfo;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import futures.AsyncResult;

import impl.WorkManagerCore;

import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkRequest;

/**
 * Entry point for work operations across processes. Every call returns an AsyncResult<Void>, so
 * success or failure is only observable asynchronously.
 */
public abstract class RemoteWorkManager {

    /**
     * Obtains an instance of a {@link RemoteWorkManager}.
     *
     * @param context The application context.
     * @return The instance of {@link RemoteWorkManager}.
     * @throws IllegalStateException if the {@link RemoteWorkManager}
     *                               could not be initialized.
     */
    @NonNull
    public static RemoteWorkManager getInstance(@NonNull Context context) {
        // getOrCreate builds the core when needed, but the core may still have no remote manager.
        RemoteWorkManager instance = WorkManagerCore.getOrCreate(context)
                .getRemoteWorkManager();
        // The missing manager becomes an exception, so this method never returns null.
        if (instance == null) {
            throw new IllegalStateException("Unable to initialize RemoteWorkManager");
        }

        return instance;
    }

    /**
     * Enqueue a single {@link WorkRequest}.
     *
     * @param name        The name of the enqueued work.
     * @param policy      The {@link ExistingWorkPolicy} for the {@link WorkRequest}.
     * @param workRequest The {@link WorkRequest} to enqueue.
     * @return A {@link Void} {@link AsyncResult}.
     */
    @NonNull
    public final AsyncResult<Void> enqueueWork(
            @NonNull String name,
            @NonNull ExistingWorkPolicy policy,
            @NonNull WorkRequest workRequest) {
        // A single request becomes a one-element immutable list and goes through enqueueWorks.
        // Subclasses therefore implement only the list form, and the same policy applies either
        // way.
        List<WorkRequest> workRequests = Collections.singletonList(workRequest);
        return enqueueWorks(name, policy, workRequests);
    }

    /**
     * Enqueues a list of {@link WorkRequest}s.
     *
     * @param name         The name of the enqueued work.
     * @param policy       The {@link ExistingWorkPolicy} for the
     *                     {@link WorkRequest}s.
     * @param workRequests The {@link List} of {@link WorkRequest}s to enqueue.
     * @return A {@link Void} {@link AsyncResult}.
     */
    @NonNull
    public abstract AsyncResult<Void> enqueueWorks(
            @NonNull String name,
            @NonNull ExistingWorkPolicy policy,
            @NonNull List<WorkRequest> workRequests);

    /**
     * Enqueues a {@link PeriodicWorkRequest}.
     *
     * @param name      The name for this work chain.
     * @param policy    The {@link ExistingPeriodicWorkPolicy}.
     * @param workChain The {@link PeriodicWorkRequest}.
     * @return A {@link Void} {@link AsyncResult}.
     */
    @NonNull
    public abstract AsyncResult<Void> enqueueChain(
            @NonNull String name,
            @NonNull ExistingPeriodicWorkPolicy policy,
            @NonNull PeriodicWorkRequest workChain);

    /**
     * Cancels the work associated with the given name.
     *
     * @param name The {@link String} name of the work to cancel.
     * @return A {@link Void} {@link AsyncResult}.
     */
    @NonNull
    public abstract AsyncResult<Void> cancelByName(@NonNull String name);

    /**
     * @return A {@link Void} {@link AsyncResult}.
     */
    @NonNull
    public abstract AsyncResult<Void> prune();

    /**
     * Updates the progress of the work with the given id.
     *
     * @param id          The id of the work
     * @param progressRef The {@link Data} data
     * @return A {@link Void} {@link AsyncResult}
     */
    @NonNull
    public abstract AsyncResult<Void> updateProgress(
            @NonNull String id,
            @NonNull Data progressRef);

    /**
     * Sets the foreground metadata for the work with the given id.
     *
     * @param id   The {@link UUID} of the work
     * @param info The {@link ForegroundInfo} metadata
     * @return A {@link Void} {@link AsyncResult}
     */
    @NonNull
    public abstract AsyncResult<Void> setForeground(
            @NonNull UUID id,
            @NonNull ForegroundInfo info);

}
