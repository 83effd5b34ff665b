/*
 * Chooses how the observer runs and tracks it in static state. start sets started and starts and
 * binds LambadaObserverService. On Android 12+, if the foreground start is refused, it records
 * foregroundRestricted and enqueues a one-time LambadaObserverWorker instead, returning null
 * rather than the connection. The shared ServiceConnection holds the connected service, and
 * isStarted combines started, foregroundRestricted and that reference. stop clears the flags,
 * unbinds if bound, and shuts the observer down through the service or directly.
 */
package com.lantavia.lambada.service;

import android.annotation.SuppressLint;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import app.context.AppContext;
import app.logging.LmbLogger;
import app.support2.Bootstrap;

@SuppressLint("NewApi") // We use Build.VERSION.SDK_INT to check by hand
public class LambadaObserverStarter {
    public static final LmbLogger logger = LmbLogger.getInstance();
    public static final String tag = logger.getClassTag(LambadaObserverStarter.class);
    public static boolean started = false;
    public static boolean foregroundRestricted = false;
    public static LambadaObserverService service = null;
    public static final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(android.content.ComponentName className, IBinder binder) {
            getLogger().debug(getTag(), "onServiceConnected");
            // The cast holds because the binder comes from LambadaObserverService.onBind in the
            // same process.
            setService(((LambadaObserverService.ServiceBinder) binder).getService());
            if (getService() != null) {
                Bootstrap.start(getService());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            getLogger().debug(getTag(), "onServiceDisconnected " + arg0);
            // Clearing the reference makes isStarted report false on the service path until it
            // reconnects.
            setService(null);
        }
    };

    public static String getTag() {
        return tag;
    }

    public static LmbLogger getLogger() {
        return logger;
    }

    public static LambadaObserverService getService() {
        return service;
    }

    public static void setService(LambadaObserverService service) {
        LambadaObserverStarter.service = service;
    }

    /**
     * Under the fallback worker path this reports started without a bound service. Otherwise a
     * connected service is required. Only stop resets started.
     */
    public static boolean isStarted() {
        if(!started) {
            return false;
        }
        if(!foregroundRestricted) {
            return (service != null);
        }
        return true;
    }

    public static void runLogicWorkers(@NonNull AppContext ctx) {
        LambadaObserverLogic.getInstance(ctx).runWorkers();
    }

    /**
     * Both holders get the notification, so whichever path start takes has one ready for
     * foreground promotion.
     */
    public static void setNotification(Notification notification, int notificationId) {
        LambadaObserverWorker.setForegroundNotification(notification, notificationId);
        LambadaObserverService.setNotification(notification, notificationId);
    }

    public static ServiceConnection start(@NonNull AppContext ctx, boolean behavioralAlertsEnabled) {
        // Set before the start attempt, so it stays true if start throws an exception other than
        // the one caught below.
        started = true;

        logger.debug(tag, "start");

        // ForegroundServiceStartNotAllowedException exists only from API 31, so the catch is
        // limited to Android 12+.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                startService(ctx, behavioralAlertsEnabled);
                foregroundRestricted = false;
                return serviceConnection;
            } catch (ForegroundServiceStartNotAllowedException ex) {
                // Remembered so isStarted does not wait for a service connection and stop destroys
                // the logic itself.
                foregroundRestricted = true;
                scheduleWorker(ctx, behavioralAlertsEnabled);
                return null;
            }
        }
        startService(ctx, behavioralAlertsEnabled);
        return serviceConnection;
    }

    /**
     * Undoes start: the observer stops its work, the binding is dropped and the service (or, on
     * the fallback path, the worker's logic) is torn down.
     */
    public static void stop(@NonNull AppContext ctx) {
        logger.debug(tag, "stop");
        started = false;
        LambadaObserverLogic logic = LambadaObserverLogic.getInstance(ctx);
        logic.running = false;
        // Unbinds only if start3's bindService reported success, and clears the flag first so a
        // second stop does not unbind twice.
        if (LambadaObserverService.bound) {
            LambadaObserverService.bound = false;
            ctx.unbindService(serviceConnection);
        }
        setService(null);
        if (foregroundRestricted) {
            // No service ran, so nothing else calls the logic's onDestroy.
            logic.onDestroy();
        } else {
            ctx.stopService(new Intent(ctx, LambadaObserverService.class));
        }
    }

    public static void startService(@NonNull AppContext ctx, boolean behavioralAlertsEnabled) throws ForegroundServiceStartNotAllowedException {
        LambadaObserverService.start3(ctx, behavioralAlertsEnabled, serviceConnection);
    }

    public static void scheduleWorker(@NonNull AppContext ctx, boolean behavioralAlertsEnabled) {
        // The flag reaches the worker as input data, read in its constructor with a default of
        // true.
        final Data data =
                new Data.Builder()
                        .putBoolean("BEHAVIOR_ALERTS_ENABLED", behavioralAlertsEnabled)
                        .build();

        OneTimeWorkRequest.Builder lmbBuilder = new OneTimeWorkRequest.Builder(LambadaObserverWorker.class)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
        OneTimeWorkRequest lmbRequest = lmbBuilder
                .setInputData(data)
                .build();

        // Plain enqueue, not unique work, so each fallback start adds another request.
        WorkManager.getInstance(ctx).enqueue(lmbRequest);
    }
}
