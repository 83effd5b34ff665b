/*
 * Android Service that hosts the observer. start3 stores the alert flag and builds an intent
 * carrying it (on Android 8+, plus any notification already set). It then starts the service, as a
 * foreground start from Android 8 on, and binds if a connection is given. onStartCommand reads the
 * flag back, promotes the service to foreground with the stored notification, and launches
 * LambadaObserverLogic.start2 on a new thread; onDestroy hands teardown to the logic's onDestroy.
 * Flag, notification and binding state are static, so the starting side and the running service
 * share them.
 */
package com.lantavia.lambada.service;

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
import androidx.core.content.ContextCompat;

import app.context.AppContext;
import app.core.Environment2;
import app.errors.ExceptionReporter;
import app.logging.LmbLogger;
import app.support2.Bootstrap;
import foreground.ForegroundStartChecker;

public class LambadaObserverService extends Service {
    public static final ExceptionReporter errorReporter = ExceptionReporter.getInstance();
    public static final LmbLogger logger = LmbLogger.getInstance();
    public static final String tag = logger.getClassTag(LambadaObserverService.class);
    public final IBinder binder = new ServiceBinder();
    public static Environment2 alertSender;

    public static Notification notification = null;
    public static int notificationId = 0;

    /**
     * Set from bindService's result in start3; LambadaObserverStarter.stop checks and clears it
     * before unbinding.
     */
    public static Boolean bound = false;

    /**
     * Written by start3 and onStartCommand, read by the thread startObserver creates.
     */
    public static boolean behavioralAlertEnabled;

    /**
     * Guards notification and notificationId as a pair, so setNotification cannot change one
     * between onStartCommand's read of the other.
     */
    public static final Object notificationLock = new Object();

    public static boolean isBehavioralAlertEnabled() {
        return behavioralAlertEnabled;
    }

    public static void setNotification(Notification notification, int notificationId) {
        synchronized (notificationLock) {
            LambadaObserverService.notification = notification;
            LambadaObserverService.notificationId = notificationId;
        }
    }

    /**
     * On Android 12+ startForegroundService throws ForegroundServiceStartNotAllowedException when
     * the app may not start a foreground service; LambadaObserverStarter.start catches it. The
     * static fields are set before that throw.
     */
    public static void start3(@NonNull AppContext ctx, boolean behavioralAlertsEnabled, ServiceConnection conn)
            throws ForegroundServiceStartNotAllowedException {
        logger.debug(tag, "start");
        behavioralAlertEnabled = behavioralAlertsEnabled;
        alertSender = Environment2.requireInstance();
        Intent intent = new Intent(ctx, LambadaObserverService.class);
        intent.putExtra("lambada_intent_behavioral_alert_enabled", behavioralAlertsEnabled);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Read once into a local so the null check and the extras use the same object.
            Notification localNotification = notification;
            if (localNotification != null) {
                intent.putExtra("lambada_intent_notification", localNotification);
                intent.putExtra("lambada_intent_service_id", notificationId);
            }
            ContextCompat.startForegroundService(ctx, intent);
        } else {
            ctx.startService(intent);
        }

        if (conn != null) {
            // Binding reuses the start intent; BIND_ABOVE_CLIENT marks the service as more
            // important to the client than the client itself.
            bound = ctx.bindService(intent, conn, Context.BIND_ABOVE_CLIENT);
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        logger.debug(tag, "onBind");
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logger.debug(tag, "onCreate");
        Bootstrap.start(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logger.debug(tag, "onDestroy");
        LambadaObserverLogic.getInstance(AppContext.requireInstance()).onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        logger.debug(tag, "onStartCommand");

        // Defaults to true when the extra is absent.
        behavioralAlertEnabled = intent.getBooleanExtra("lambada_intent_behavioral_alert_enabled", true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            synchronized (notificationLock) {
                // A notification already set through setNotification takes precedence; intent
                // extras fill it only when it is null, and a missing id extra gives 42.
                if (notification == null) {
                    notification = intent.getParcelableExtra("lambada_intent_notification");
                    notificationId = intent.getIntExtra("lambada_intent_service_id", 42);
                }
                startForegroundNotification();
            }
        }

        startObserver();

        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so the flag and notification extras are available again.
        return Service.START_REDELIVER_INTENT;
    }

    public final void startForegroundNotification() {
        // Without a notification the error is reported and the service is left running without
        // being promoted to foreground.
        if (notification == null) {
            errorReporter.handleException(new Exception(LambadaObserverService.class.getSimpleName() + ".startForegroundNotification called before setting a notification"));
            return;
        }
        int serviceType = 0;
        // Both checks test API 34, so the three-argument call always receives
        // FOREGROUND_SERVICE_TYPE_SPECIAL_USE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            serviceType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE;
        }
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(notificationId, notification, serviceType);
            } else {
                startForeground(notificationId, notification);
            }
        } catch (Exception ex) {
            // On Android 12+ a refused foreground start is reported and swallowed; every other
            // exception propagates to onStartCommand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ForegroundStartChecker.isForegroundNotAllowed(ex)) {
                    errorReporter.handleException(ex);
                    return;
                }
            }
            throw ex;
        }
    }

    public final void startObserver() {
        // onStartCommand runs on the main thread, so start2's init and scheduling run on a new
        // thread; every onStartCommand starts another one.
        new Thread() {
            @Override
            public void run() {
                LambadaObserverLogic.getInstance(AppContext.requireInstance()).start2(isBehavioralAlertEnabled());
            }
        }.start();
    }

    /**
     * Returned by onBind; LambadaObserverStarter casts the binder it receives to this type to
     * reach the service object.
     */
    public class ServiceBinder extends Binder {
        public LambadaObserverService getService() {
            return LambadaObserverService.this;
        }
    }
}
