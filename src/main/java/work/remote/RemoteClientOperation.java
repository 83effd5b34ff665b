/*
 * Pairs a remote client with one request so the request can be run later as a RemoteOperation.
 * execute passes the stored request to the client and returns the client's AsyncResult unchanged.
 */
package work.remote;

import androidx.annotation.NonNull;
import androidx.work.multiprocess.RemoteWorkManagerClient;

import futures.AsyncResult;

import work.ClientRequest;

public class RemoteClientOperation extends RemoteOperation {

    public final RemoteWorkManagerClient client;
    public final ClientRequest request;

    public RemoteClientOperation(
            @NonNull RemoteWorkManagerClient client,
            @NonNull ClientRequest request) {
        this.client = client;
        this.request = request;
    }

    @NonNull
    @Override
    public AsyncResult<Void> execute() {
        return client.o(request);
    }
}
