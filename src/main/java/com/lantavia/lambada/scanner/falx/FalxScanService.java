/*
 * A bound Android service that runs the BDAVSDK engine's APK parsing and image hashing for
 * clients, which call it through ScanBinder. onCreate builds the engine and a PackageManager and
 * sets running, all under the write lock. onDestroy clears them under the same lock, then tells
 * the registered callback. Each hashing or parsing call checks running under the read lock and
 * returns null when the service is stopped or a lookup fails. Any exception from the engine goes
 * to handleFatalError, which notifies the callback and the reporter and then ends the process.
 */
package com.lantavia.lambada.scanner.falx;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.errors.ExceptionReporter;
import app.logging.LmbLogger;
import app.rules.PackageFilter;
import app.support2.Bootstrap;

import com.lantavia.antimalware.falx.BDAVSDK;
import com.lantavia.antimalware.falx.FalxApkInfo;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FalxScanService extends Service {

    // region Logging subsystem
    public final LmbLogger logger = LmbLogger.getInstance();
    public final String tag = logger.getTag(FalxScanService.class);
    // endregion

    // region Error reporting
    public final ExceptionReporter errorReporter = ExceptionReporter.getInstance();
    // endregion

    public BDAVSDK bdavSdk;
    public PackageManager packageManager;

    /**
     * Becomes true only inside onCreate's write-locked block and false inside onDestroy's. Readers
     * check it under the read lock, so they do not reach bdavSdk or packageManager after those are
     * set to null.
     */
    public volatile boolean running = false;
    /**
     * The read lock guards every use of the engine and package manager, so several binder calls
     * can run at once. The write lock is taken only through runWithWriteLock, for lifecycle
     * changes and for storing the callback.
     */
    public final ReentrantReadWriteLock serviceLock = new ReentrantReadWriteLock();

    public ScanCallback callback;
    /**
     * onBind hands this one instance to every client, and it forwards each call back into this
     * service.
     */
    public final ScanInterface.ScanInterfaceStub binder = new ScanBinder(this);

    /**
     * Returns null if the service is stopped, the component is unknown or it has no icon. The read
     * lock is released before hashing; getDrawableHash and getBufferHash then check running again,
     * and getBufferHash takes the read lock itself.
     */
    public final String getActivityIconHash(@NonNull final String packageName,
                                            @NonNull final String activityName) {
        final Drawable icon;
        serviceLock.readLock().lock();
        try {
            if (!running) return null;

            try {
                icon = packageManager.getActivityIcon(new ComponentName(packageName, activityName));
            } catch (PackageManager.NameNotFoundException exception) {
                return null;
            }
        } finally {
            serviceLock.readLock().unlock();
        }
        if (icon == null) {
            return null;
        }

        return getDrawableHash(icon);
    }

    /**
     * Follows the same path as getActivityIconHash, but uses the application-level icon from
     * getApplicationInfo with no flags.
     */
    public final String getPackageIconHash(@NonNull final String packageName) {
        final Drawable icon;
        serviceLock.readLock().lock();
        try {
            if (!running) return null;

            final PackageItemInfo appInfo;
            try {
                appInfo = packageManager.getApplicationInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException exception) {
                return null;
            }
            if (appInfo == null) {
                return null;
            }

            // loadIcon needs packageManager, so it runs while the read lock still keeps that field
            // non-null.
            icon = appInfo.loadIcon(packageManager);
        } finally {
            serviceLock.readLock().unlock();
        }
        if (icon == null) {
            return null;
        }

        return getDrawableHash(icon);
    }

    /**
     * Converts the drawable to a buffer with PackageFilter.toBuffer and hashes a read-only view of
     * it, so any write through that view throws. Returns null when conversion yields nothing.
     */
    public final String getDrawableHash(@NonNull Drawable drawable) {
        if (!running) return null;

        final ByteBuffer buffer = PackageFilter.toBuffer(drawable);
        if (buffer == null) {
            return null;
        }

        return getBufferHash(buffer.asReadOnlyBuffer());
    }

    /**
     * All hash paths end here. Under the read lock the buffer goes to bdavSdk.imageHash. A null
     * result means the service was stopped, because an engine exception goes to handleFatalError,
     * which exits the process.
     */
    public final String getBufferHash(@NonNull final ByteBuffer buffer) {
        serviceLock.readLock().lock();
        try {
            if (!running) {
                return null;
            }
            try {
                return this.bdavSdk.imageHash(buffer);
            } catch (Exception e) {
                handleFatalError(e);
                return null;
            }
        } finally {
            serviceLock.readLock().unlock();
        }
    }

    public final String getBytesHash(@NonNull final byte[] bytes) {
        if (!running) {
            return null;
        }

        // Copies the bytes into a new direct buffer of the same length. An empty array gives a
        // buffer of capacity zero.
        final ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes);

        return getBufferHash(buffer);
    }

    /**
     * Synchronized, so failures from several binder threads are handled one at a time. The client
     * callback hears the message first, then the reporter, and then System.exit(0) ends the
     * process.
     */
    public final synchronized void handleFatalError(@NonNull final Exception e) {
        reportToCallback(e);
        errorReporter.handleException(e);
        System.exit(0);
    }

    /**
     * Runs the engine's APK parser on the path under the read lock. Returns null when the service
     * is stopped. A parser exception takes the same fatal path as hashing.
     */
    public final FalxApkInfo parseApk(@NonNull final String apkPath, @NonNull final String unison_credentials) {
        serviceLock.readLock().lock();
        try {
            if (!running) {
                return null;
            }
            try {
                return this.bdavSdk.parseApk(apkPath);
            } catch (Exception e) {
                handleFatalError(e);
                return null;
            }
        } finally {
            serviceLock.readLock().unlock();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        logger.debug(tag, "onBind");

        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        logger.debug(tag, "onCreate");

        Bootstrap.start(this);

        // running, the engine and the package manager are set in one write-locked block, so a
        // reader sees all three together. If the lock is not acquired within three seconds, the
        // block does not run and the service stays stopped.
        runWithWriteLock(() -> {
            running = true;
            bdavSdk = new BDAVSDK(AppContext.requireInstance());
            logger.info(tag, "Falx version: " + bdavSdk.getBDCoreVersion());
            packageManager = AppContext.requireInstance().getPackageManager();
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        logger.debug(tag, "onDestroy");

        // Taking the write lock waits for any read-locked calls in progress to finish before the
        // engine is dropped.
        runWithWriteLock(() -> {
            running = false;
            bdavSdk = null;
            packageManager = null;
        });

        // The callback is notified after the lock is released. The callback field itself is left
        // as it was.
        notifyCallbackStopped();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        logger.debug(tag, "onUnbind");

        // Returning false means the system will not call onRebind for later binds.
        return false;
    }

    /**
     * Runs the task while holding the write lock and waits at most three seconds for it. On a
     * timeout or an interrupt the task does not run; only an error is reported, and the caller is
     * not told.
     */
    public final void runWithWriteLock(@NonNull final Task task) {
        try {
            if (serviceLock.writeLock().tryLock(3, TimeUnit.SECONDS)) {
                try {
                    task.run();
                } finally {
                    serviceLock.writeLock().unlock();
                }
            } else {
                errorReporter.handleException(
                    new IllegalStateException("Falx-Scan-Service: Too much time spent waiting for write lock")
                );
            }
        } catch (InterruptedException exception) {
            errorReporter.handleException(exception);
        }
    }

    /**
     * A small runnable type for the blocks that runWithWriteLock executes.
     */
    public interface Task {
        void run();
    }

    /**
     * Sends only the exception's message. A RemoteException from the client is reported, not
     * thrown, so handleFatalError still goes on to exit.
     */
    public final void reportToCallback(@NonNull final Exception e) {
        if (callback != null) {
            try {
                callback.onError(e.getMessage());
            } catch (RemoteException remoteException) {
                errorReporter.handleException(remoteException);
            }
        }
    }

    public final void notifyCallbackStopped() {
        if (callback != null) {
            try {
                callback.onServiceDestroyed();
            } catch (RemoteException remoteException) {
                // A DeadObjectException means the client process is already gone, so it is only
                // logged. Other remote failures go to the reporter.
                if (remoteException instanceof DeadObjectException) {
                    logger.error(tag, remoteException.toString());
                } else {
                    errorReporter.handleException(remoteException);
                }
            }
        }
    }
}
