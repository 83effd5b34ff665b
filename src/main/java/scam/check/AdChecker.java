/*
 * Debounces ad-check requests from app watchers and sends them to the cloud ad endpoint. Requests
 * enter a queue, and process handles each one under a lock, keeping only one pending request and
 * restarting a five-second timer on the handler thread each time. A different request arriving
 * first forces the old one to be sent at once. Otherwise the timer runs TimeoutTask, which sends
 * the pending request if it is still the same one. The lock makes the queue worker and the handler
 * thread take turns over pendingRequest and pendingTimeout.
 */
package scam.check;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;

import com.lantavia.lambada.shared.cloudcom.InternetConnectionException;

import accessibility.watchers.AppWatcher;
import accessibility.watchers.FacebookWatcher;
import app.cloud3.CloudClient;
import app.context.AppContext;
import app.core.QueueProcessor;
import app.errors.ExceptionReporter;
import app.json.shim.CloudResponse;
import app.logging.LmbLogger;
import adcheck.AdCheckJob;
import adcheck.InAppAdCheckJob;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AdChecker extends QueueProcessor<AppWatcher> {
    public final ExceptionReporter logger;
    public final LmbLogger tokenRegistry;

    public final String observerToken;

    public static AdChecker instance = null;
    public final CloudClient cloudClient;
    public final Handler handler;
    public final Lock lock;
    /**
     * The request waiting for its timer, null when nothing is pending; process and expirePending
     * read and write it under the lock.
     */
    public AppWatcher pendingRequest;
    public Runnable pendingTimeout;

    public AdChecker(@NonNull final AppContext context, @NonNull final CloudClient cloudClient, @NonNull final Handler handler,
                      @NonNull final ExceptionReporter logger, @NonNull final LmbLogger tokenRegistry) {
        super(context, "AdChecker", false, 100, 300);

        this.cloudClient = cloudClient;
        this.handler = handler;
        this.lock = new ReentrantLock();
        this.logger = logger;

        this.tokenRegistry = tokenRegistry;
        this.observerToken = tokenRegistry.getTag(this);
    }

    public synchronized static AdChecker getInstance(@NonNull final AppContext context){
        if (AdChecker.instance == null){
            // The handler thread is created once, together with the singleton, and its looper runs
            // every scheduled timeout.
            final HandlerThread handlerThread = new HandlerThread("LAMBADA_AD_CHECK_HANDLER_THREAD");
            handlerThread.start();

            Handler handler = new Handler(handlerThread.getLooper());

            AdChecker.instance = new AdChecker(
                    context,
                    CloudClient.getInstance(context, context.getString(com.bd.android.shared.R.string.NIMBUS_AM_TARGET), true),
                    handler,
                    ExceptionReporter.getInstance(),
                    LmbLogger.getInstance());
        }

        return AdChecker.instance;
    }

    public boolean enqueue(@NonNull final AppWatcher request) {
        return super.offer(request);
    }

    /**
     * Removes a posted timer that has not started yet; a timer that is already running still
     * reaches expirePending, which checks its request.
     */
    public final void cancelPending() {
        if (this.pendingTimeout != null) {
            this.handler.removeCallbacks(this.pendingTimeout);
            this.pendingTimeout = null;
        }
    }

    public void submitRequest(@NonNull final AppWatcher request) {
        this.enqueue(request);
    }

    @NonNull
    public AdCheckJob createJob(@NonNull final AppWatcher watcher) {
        if (watcher instanceof FacebookWatcher) {
            return new InAppAdCheckJob((FacebookWatcher) watcher);
        }

        return new AdCheckJob(watcher);
    }

    /**
     * Sends the pending request and clears it; a connection failure drops the request, and the
     * parsed result is discarded.
     */
    public void flushPending() {
        if (this.pendingRequest == null) {
            this.logger.handleException(new NullPointerException());

            return;
        }

        try {
            this.runCheck(this.context, this.pendingRequest);
        } catch (InternetConnectionException cause) {
            // Ignored; the pending request is dropped.
        }

        this.pendingRequest = null;
    }

    public ResponseParser runCheck(@NonNull final AppContext context, @NonNull final AppWatcher request) throws InternetConnectionException {
        final AdCheckJob job = this.createJob(request);

        final CloudResponse response = this.cloudClient.sendWithFallback(Endpoints.adEndpoint, job, true);

        return ResponseParser.parse(response);
    }

    public final void scheduleTimeout(@NonNull final AppWatcher request) {
        this.cancelPending();

        this.pendingTimeout = new TimeoutTask(this, request);
        this.handler.postDelayed(this.pendingTimeout, 5000L);
    }

    /**
     * Example: with A pending, a new B that is not a duplicate of A sends A at once, and B then
     * waits five seconds. If B duplicates A, A is replaced without being sent and the timer
     * restarts.
     */
    public final void replacePending(@NonNull final AppWatcher request) {
        this.cancelPending();

        if (this.pendingRequest != null) {
            if (!request.isDuplicateOf(this.pendingRequest)) {
                this.flushPending();
            }
        }

        this.pendingRequest = request;

        this.scheduleTimeout(request);
    }

    @Override
    public void process(@NonNull final AppContext context, @NonNull final AppWatcher request) {
        this.lock.lock();
        try {
            this.replacePending(request);
        } finally {
            this.lock.unlock();
        }
    }

    public void expirePending(@NonNull final Runnable task, @NonNull final AppWatcher request) {
        this.lock.lock();
        try {
            // A stale timer whose request was already replaced or sent finds no match and does
            // nothing. The timeout field is cleared only if it still points to this task, so a
            // newer timer is kept.
            if (request.equals(this.pendingRequest)) {
                this.flushPending();

                if (task.equals(this.pendingTimeout)) {
                    this.pendingTimeout = null;
                }
            }
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Runnable posted by scheduleTimeout, carrying the request it was created for.
     */
    public static class TimeoutTask implements Runnable {
        public final AdChecker owner;
        public final AppWatcher request;

        public TimeoutTask(@NonNull final AdChecker owner, @NonNull final AppWatcher request) {
            this.owner = owner;
            this.request = request;
        }

        @Override
        public void run() {
            this.owner.expirePending(this, this.request);
        }
    }
}
