package com.lantavia.lambada.scanner.falx;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.errors.ExceptionReporter;
import app.logging.LmbLogger;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Handles the binding/unbinding from the {@link FalxScanService}.
 */
public class ScanConnection implements ServiceConnection {
    public ScanInterface service;
    public final ReentrantLock lock = new ReentrantLock();
    /**
     * connected and service are changed by binder callbacks that do not take lock. lock only
     * serializes bind, unbind and availability checks.
     */
    public volatile boolean connected = false;
    /**
     * Set while the caller wants a binding. It decides whether a lost service is rebound and
     * whether an unavailable service is reported as an error.
     */
    public volatile boolean bindRequested = false;
    public volatile boolean bindFailed = false;
    public String falxVersion = null;

    @NonNull
    public final LmbLogger logger;
    @NonNull
    public final String tag;
    @NonNull
    public final ExceptionReporter errorReporter;

    public ScanConnection(@NonNull LmbLogger logger,
                          @NonNull ExceptionReporter errorReporter) {
        this.logger = logger;
        this.tag = logger.getTag(ScanConnection.class);
        this.errorReporter = errorReporter;
    }

    /**
     * Requests a binding to the service on a background thread and waits until it is connected.
     */
    public void bindService(@NonNull final AppContext context) {
        // The wait runs on a new thread that holds lock for up to 60 seconds. Callers of
        // isServiceAvailable block on that lock in the meantime.
        new Thread() {
            @Override
            public void run() {
                lock.lock();
                try {
                    if (!connected) {
                        bindRequested = true;
                        context.bindService(new Intent(context, FalxScanService.class),
                                            ScanConnection.this,
                                            Context.BIND_AUTO_CREATE);

                        awaitConnectionState(true);
                    }
                } catch (Exception e) {
                    errorReporter.handleException(e);
                } finally {
                    lock.unlock();
                }

            }
        }.start();
    }

    /** Returns true if the service reported an error and the connection was dropped **/
    public boolean hasBindFailed() {
        return bindFailed;
    }

    /**
     * Returns a ScanInterface that can be used to interact with the service,
     * or null if the service is not connected.
     */
    public ScanInterface getService() {
        // After an error report, waits up to 60 seconds for a reconnect before checking
        // availability.
        if (bindFailed) {
            // Give the service time to reconnect after a failure
            awaitConnectionState(true);
        }

        if (!isServiceAvailable()) {
            if (this.bindRequested) {
                errorReporter.handleException(new IllegalStateException());
            }
            return null;
        }

        if (service == null) {
            errorReporter.handleException(new NullPointerException());
            return null;
        }
        return service;
    }

    /** Get the Falx version reported by the service. The version is null until the service
     * has been connected through {@link ScanConnection#bindService(AppContext)}.
     */
    public String getFalxVersion() {
        if (falxVersion == null) {
            logger.warning(tag, "Tried to get Falx version before binding to the service");
        }
        return falxVersion;
    }

    public final boolean isServiceAvailable() {
        try {
            // 70 * 1000 = 70000 ms, longer than the 60000 ms connection wait held under the same
            // lock, so a pending bind or unbind can finish first.
            if (!lock.tryLock(70 * 1000, TimeUnit.MILLISECONDS)) {
                errorReporter.handleException(new IllegalStateException());
                return false;
            }

            try {
                return connected && (service != null);
            } finally {
                lock.unlock();
            }
        } catch (InterruptedException e) {
            errorReporter.handleException(e);
            return false;
        }
    }

    public final ScanCallback callbackStub = new ScanCallback.CallbackStub() {
        @Override
        public void onServiceDestroyed() {
            ScanConnection.this.handleServiceDestroyed();
        }

        @Override
        public void onError(String exception) {
            ScanConnection.this.onError(exception);
        }

    };

    /**
     * Reached from both the service's destroy callback and onServiceDisconnected. It rebinds only
     * while bindRequested is set, and unbindService clears that first so a deliberate unbind is
     * not undone.
     */
    public final void handleServiceDestroyed() {
        logger.info(tag, "onServiceDestroyed");
        resetConnection();

        if (bindRequested) {
            // Rebind the service as it was unexpectedly lost.
            bindService(AppContext.requireInstance());
        }
    }

    /**
     * The message is not used. Setting bindFailed makes getService wait for a reconnect.
     */
    public void onError(String exception) {
        bindFailed = true;
        resetConnection();
    }

    public final void resetConnection() {
        connected = false;
        service = null;
    }

    /**
     * Unbinds from the {@link FalxScanService} on a background thread if it is connected or bound,
     * and waits until the connection is gone.
     */
    public void unbindService(@NonNull final AppContext context) {
        new Thread() {
            @Override
            public void run() {
                lock.lock();
                try {
                    if (connected || bindRequested) {
                        bindRequested = false;
                        context.unbindService(ScanConnection.this);

                        awaitConnectionState(false);
                    }
                } catch (Exception exception) {
                    errorReporter.handleException(exception);
                } finally {
                    lock.unlock();
                }
            }
        }.start();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder incoming) {
        logger.info(tag, "onServiceConnected");

        // connected is set before service is assigned, which is why isServiceAvailable checks
        // both.
        bindFailed = false;
        this.connected = true;
        service = ScanInterface.ScanInterfaceStub.asInterface(incoming);

        // Fetched only once per ScanConnection and kept across reconnects.
        if (falxVersion == null) {
            try {
                falxVersion = service.getVersion();
            } catch (RemoteException e) {
                errorReporter.handleException(e);
            }
        }

        try {
            // Registers the stub so the service can report errors and its own destruction back
            // here.
            service.setCallback(this.callbackStub);
        } catch (RemoteException ex) {
            errorReporter.handleException(ex);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        logger.info(tag, "onServiceDisconnected");
        handleServiceDestroyed();
    }

    /** Waits up to 60 seconds for the connection state to become the expected one. */
    public final void awaitConnectionState(final boolean expectedState) {
        // Polls every 100 ms, and 600 polls reach the 60000 ms limit. An interrupt is reported and
        // the loop continues, without counting that sleep.
        int timeout = 0;

        while (this.connected != expectedState) {
            try {
                Thread.sleep(100);
                timeout += 100;
                if (timeout >= 60000) {
                    break;
                }
            } catch (InterruptedException e) {
                errorReporter.handleException(e);
            }
        }
    }

    public boolean isBindRequested() {
        return bindRequested;
    }
}
