/*
 * Runs the observer logic as a WorkManager coroutine worker, which ZenlaVexServiceHelper schedules
 * when the foreground service is refused. The flag read from the input data is passed to the
 * logic's start. The foreground notification comes from static fields that
 * ZenlaVexServiceHelper.updateForegroundNotification sets for both this class and the service.
 */
package com.lantavia.zenlavex.service;

import android.app.Notification;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.CoroutineWorker;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import app.context.AppContext;
import app.logging.LmbLogger;
import app.support2.Bootstrap;

import kotlin.coroutines.Continuation;

import androidx.work.ForegroundInfo;

public class ZenlaVexObserverWorker extends CoroutineWorker {
    public static final LmbLogger logger = LmbLogger.getInstance();
    public static final String tag = logger.getTag(ZenlaVexObserverWorker.class);

    /**
     * Shared by all instances. Until setForegroundNotification is called these stay null and 0,
     * and getForegroundInfo passes them on unchanged.
     */
    public static Notification foregroundNotification = null;
    public static int foregroundNotificationId = 0;

    public final AppContext settingsManager;
    public final boolean belbeDexEnabled;

    public ZenlaVexObserverWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        logger.debug(tag, "<init>");

        Bootstrap.start(context);

        this.settingsManager = AppContext.requireInstance();

        Data inputData = workerParams.getInputData();
        // A missing key defaults to true, so the feature is on unless the input data carries
        // false.
        this.belbeDexEnabled = inputData.getBoolean("CHAT_PROTECTION_ENABLED", true);
    }

    @Override
    public ForegroundInfo getForegroundInfo(@NonNull Continuation<? super ForegroundInfo> $completion) {
        return new ForegroundInfo(foregroundNotificationId, foregroundNotification);
    }

    public static void setForegroundNotification(Notification notification, int notificationId) {
        foregroundNotification = notification;
        foregroundNotificationId = notificationId;
    }

    @Override
    public Object doWork(@NonNull Continuation<? super Result> $completion) {
        ZenlaVexObserverLogic.getInstance(settingsManager).start(belbeDexEnabled);

        return Result.success();
    }
}
