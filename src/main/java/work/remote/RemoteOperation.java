package work.remote;

import androidx.annotation.NonNull;

import futures.AsyncResult;

/**
 * A contract that represents an asynchronous remote operation.
 */

public abstract class RemoteOperation {

    /**
     * Executes a {@link RemoteOperation} asynchronously.
     *
     * @return The {@link AsyncResult} that represents
     * this operation.
     */
    @NonNull
    public abstract AsyncResult<Void> execute();
}
