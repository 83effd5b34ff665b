/*
 * WorkManager CoroutineWorker used when LambadaObserverStarter cannot start the foreground
 * service: it reads the alert flag from its input data and calls start2 on the shared
 * LambadaObserverLogic. The notification and id are static, set through setForegroundNotification
 * before the work runs and handed to WorkManager by getForegroundInfo.
 */
package com.lantavia.lambada.service;

import android.app.Notification;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.CoroutineWorker;
import androidx.work.ForegroundInfo;
import androidx.work.WorkerParameters;

import app.context.AppContext;
import app.logging.LmbLogger;
import app.support2.Bootstrap;
import kotlin.coroutines.Continuation;

public class LambadaObserverWorker extends CoroutineWorker {

    public static final LmbLogger logger = LmbLogger.getInstance();

    public static final String tag = logger.getClassTag(LambadaObserverWorker.class);
    public final AppContext appContext;

    /**
     * Notification for foreground behavior
     */
    public static Notification notification = null;

    /**
     * ID for notification
     */
    public static int notificationId = 0;

    public final boolean behavioralAlertsEnabled;

    public static void setForegroundNotification(Notification notification, int notificationId) {
        LambadaObserverWorker.notification = notification;
        LambadaObserverWorker.notificationId = notificationId;
    }

    public LambadaObserverWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        logger.debug(tag, "<init>");
        Context appCtx = context;
        // Bootstrap.start runs before AppContext.requireInstance, the same order the periodic
        // workers use.
        Bootstrap.start(appCtx);
        appContext = AppContext.requireInstance();

        // Defaults to true when the key is missing, matching the service's default for its intent
        // extra.
        behavioralAlertsEnabled = workerParams.getInputData().getBoolean("BEHAVIOR_ALERTS_ENABLED", true);
    }

    @Override
    public ForegroundInfo getForegroundInfo(@NonNull Continuation<? super ForegroundInfo> $completion) {
        logger.debug(tag, "getForegroundInfo");
        return new ForegroundInfo(notificationId, notification);
    }

    @Override
    public Object doWork(@NonNull Continuation<? super Result> $completion) {
        logger.debug(tag, "doWork");
        // start2 returns after starting its background thread, timer and periodic jobs, which keep
        // running in the process after this work reports success.
        LambadaObserverLogic.getInstance(appContext).start2(behavioralAlertsEnabled);
        return Result.success();
    }
}
