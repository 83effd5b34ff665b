/*
 * Starts the observer either as a bound foreground service or, on Android 12 and later when that
 * start is refused, as a WorkManager job. Static fields record whether a start was requested,
 * whether the worker path was taken and which service instance is bound, and isRunning combines
 * them. The shared serviceConnection fills in the service reference once binding completes.
 */
package com.lantavia.zenlavex.service;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.work.Data;

import app.context.AppContext;
import app.logging.LmbLogger;
import app.support2.Bootstrap;

import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

public class ZenlaVexServiceHelper {
    public static final LmbLogger logger = LmbLogger.getInstance();
    public static final String tag = logger.getTag(ZenlaVexServiceHelper.class);

    public static ZenlaVexObserverService service;
    public static boolean started = false;
    public static boolean fallbackUsed = false;

    /**
     * Handed to launchService on every start. On connect it unwraps the LocalBinder, stores the
     * service and runs Bootstrap with it. On disconnect it clears the reference, so isRunning
     * turns false on the service path.
     */
    public static final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder s) {
            logger.debug(tag, "onServiceConnected");

            setService(((ZenlaVexObserverService.LocalBinder) s).getService());

            Bootstrap.start(getService());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            logger.debug(tag, "onServiceDisconnected " + name);

            setService(null);
        }
    };

    public static LmbLogger getLogger() {
        return logger;
    }

    public static String getTag() {
        return tag;
    }

    public static void setService(ZenlaVexObserverService service) {
        ZenlaVexServiceHelper.service = service;
    }

    public static ZenlaVexObserverService getService() {
        return service;
    }

    /**
     * After startObserving takes the service path but before onServiceConnected, this returns
     * false. After the worker fallback it returns true without any binding.
     */
    public static boolean isRunning() {
        if (!started) {
            return false;
        }

        return fallbackUsed || (service != null);
    }

    public static void stopObserving(@NonNull AppContext appContext) {
        ZenlaVexObserverLogic.getInstance(appContext).refreshSensors();
    }

    public static void updateForegroundNotification(Notification notification, int notificationId) {
        ZenlaVexObserverService.setForegroundNotification(notification, notificationId);
        // Both targets are updated so that whichever path runs shows the same notification.
        ZenlaVexObserverWorker.setForegroundNotification(notification, notificationId);
    }

    public static ServiceConnection startObserving(@NonNull AppContext appContext, boolean isBelbeDexEnabled) {
        started = true;

        // ForegroundServiceStartNotAllowedException exists only from API 31 (S), so older versions
        // start the service without the catch, and any failure there propagates to the caller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                startService(appContext, isBelbeDexEnabled);
                fallbackUsed = false;

                return serviceConnection;
            } catch (ForegroundServiceStartNotAllowedException fallthru) {
                // The foreground service may not be started from here; run the observer as a worker instead
                fallbackUsed = true;

                scheduleWorker(appContext, isBelbeDexEnabled);
            }

            // A null return means the worker path was taken; only the service path hands back the
            // connection.
            return null;
        } else {
            startService(appContext, isBelbeDexEnabled);

            return serviceConnection;
        }
    }

    public static void startService(@NonNull AppContext appContext, boolean isBelbeDexEnabled) throws ForegroundServiceStartNotAllowedException {
        ZenlaVexObserverService.launchService(appContext, serviceConnection, isBelbeDexEnabled);
    }

    public static void scheduleWorker(@NonNull AppContext appContext, boolean isBelbeDexEnabled) {
        // The key must match the one ZenlaVexObserverWorker reads.
        Data data = new Data.Builder()
                .putBoolean("CHAT_PROTECTION_ENABLED", isBelbeDexEnabled)
                .build();

        // Asks for expedited execution, but when the app's expedited quota is exhausted the
        // request runs as ordinary work instead of failing. Each call enqueues a new, separate
        // request.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ZenlaVexObserverWorker.class)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setInputData(data)
                .build();

        WorkManager.getInstance(appContext).enqueue(request);
    }
}
