/*
 * Android service that hosts the observer logic. Callers may set the foreground notification and
 * id ahead of time; launchService records the chat-protection choice, copies it and any
 * notification into the start intent, starts the service and optionally binds to it.
 * onStartCommand reads the intent back, promotes the service to the foreground on Android O and
 * later, then starts the shared ZenlaVexObserverLogic, and onDestroy shuts that logic down.
 * Notification and id are static and updated together under one lock.
 */
package com.lantavia.zenlavex.service;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.context.AppContext;
import androidx.core.content.ContextCompat;
import app.errors.ExceptionReporter;
import foreground.ForegroundStartChecker;
import app.logging.LmbLogger;
import app.support2.Bootstrap;

/**
 * This is the service class, as defined by Android.
 * It handles all components related to connecting the smaller pieces of logic to the big
 * system.
 */
public class ZenlaVexObserverService extends Service {
    public static final LmbLogger environment = LmbLogger.getInstance();
    public static final String logTag = environment.getTag(ZenlaVexObserverService.class);

    public static Notification foregroundNotification = null;
    public static int foregroundServiceId = 0;

    /**
     * Result of the last bindService call in launchService; false until one is made.
     */
    public static Boolean bound = false;

    /**
     * In-process binding: clients cast the IBinder from onBind to this class to reach the running
     * service.
     */
    public class LocalBinder extends Binder {
        public ZenlaVexObserverService getService() {
            return ZenlaVexObserverService.this;
        }
    }

    public final IBinder binder = new LocalBinder();

    /**
     * This boolean determines which sensors are started, and which not.
     */
    public static boolean belbeDexEnabled = true;

    /**
     * Exception logger
     */
    public final ExceptionReporter logger = ExceptionReporter.getInstance();

    /**
     * Guards foregroundNotification and foregroundServiceId so setForegroundNotification and the
     * fallback in onStartCommand set them as a pair.
     */
    public static final Object lock = new Object();

    public static void setForegroundNotification(Notification notification, int serviceId) {
        synchronized(lock) {
            foregroundNotification = notification;
            foregroundServiceId = serviceId;
        }
    }

    public final void startForegroundNotification() {
        if (null == foregroundNotification) {
            logger.handleException(new Exception(ZenlaVexObserverService.class.getSimpleName() + ".startForegroundNotification called before setting a notification"));
            return;
        }

        int startId = foregroundServiceId;

        try {
            // API 34 and later use the overload that takes a service type, declaring special use.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(startId, foregroundNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(startId, foregroundNotification);
            }
        }
        catch (Exception e) {
            // Handle the "not allowed" exception for targetApi>=31
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android S and later, exceptions that ForegroundStartChecker recognizes as a
                // refused foreground start are reported and swallowed, and any other exception
                // propagates; before S every exception propagates.
                if (ForegroundStartChecker.isForegroundNotAllowed(e)) {
                    ExceptionReporter.getInstance().handleException(e);
                } else {
                    throw e;
                }
            }
            else {
                throw e;
            }
        }
    }

    static public void launchService(
            @NonNull AppContext appContext,
            @Nullable ServiceConnection startBoundTo,
            boolean belbeDex) throws ForegroundServiceStartNotAllowedException {

        // Stored statically and also sent in the intent; onStartCommand overwrites the static
        // field from the intent, defaulting to true.
        belbeDexEnabled = belbeDex;
        Intent intent = new Intent(appContext, ZenlaVexObserverService.class);

        intent.putExtra("scam_alert_intent_chat_protection_enabled", belbeDexEnabled);

        // Android O, foreground service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The notification and id ride in the intent only when already set, so onStartCommand
            // can fall back to them when its static fields are null.
            if (null != foregroundNotification) {
                intent.putExtra("scam_alert_intent_notification", foregroundNotification);
                intent.putExtra("scam_alert_intent_service_id", foregroundServiceId);
            }

            ContextCompat.startForegroundService(appContext, intent);
        }
        else {
            // Pre Android O
            appContext.startService(intent);
        }

        // Explicit bind call because startService(.) does not imply bindService(.)
        if(startBoundTo != null) {
            // BIND_ABOVE_CLIENT asks the system to treat the service as more important than the
            // binding client.
            bound = appContext.bindService(intent, startBoundTo, Context.BIND_ABOVE_CLIENT);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        Bootstrap.start(this);
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Bootstrap.start(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Bootstrap.start(this);
        ZenlaVexObserverLogic.getInstance(AppContext.requireInstance()).shutdown();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Retrieve the argument for the sensors to be started
        belbeDexEnabled = intent.getBooleanExtra("scam_alert_intent_chat_protection_enabled", true);

        // Android O, new foreground service notification
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            synchronized(lock) {

                // Without a notification set beforehand, take the one passed as an extra.
                if (null == foregroundNotification) {
                    // Extras are used only when setForegroundNotification has not provided a
                    // notification; a missing service-id extra falls back to 42.
                    foregroundNotification = intent.getParcelableExtra("scam_alert_intent_notification");
                    foregroundServiceId = intent.getIntExtra("scam_alert_intent_service_id", 42);
                }

                // Called under the lock, so the notification and id cannot change between the null
                // check and startForeground.
                startForegroundNotification();
            }
        }
        ZenlaVexObserverLogic.getInstance(AppContext.requireInstance()).start(belbeDexEnabled);

        // START_REDELIVER_INTENT makes the system pass the last intent again if it restarts the
        // service, so the extras above are read once more.
        return START_REDELIVER_INTENT;
    }
}
