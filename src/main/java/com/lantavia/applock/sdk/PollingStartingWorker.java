/*
 * WorkManager worker that starts PollingService with the action taken from its input data. It also
 * supplies a notification so the work can run in the foreground.
 */
package com.lantavia.applock.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.CoroutineWorker;
import androidx.work.WorkerParameters;

import androidx.work.ForegroundInfo;

import kotlin.coroutines.Continuation;

import applock.WorkSchedulerHelper;

import androidx.core.app.NotificationCompat;

public final class PollingStartingWorker extends CoroutineWorker {
    /**
     * Kept so that both doWork and getForegroundInfo can reach the application's context.
     */
    private final Context appContext;

    public PollingStartingWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        appContext = context;
    }

    @Override
    public Object doWork(Continuation<? super Result> d) {
        String action = getInputData().getString("intent_action_field");
        // Without an "intent_action_field" value the work fails and no service is started.
        if (action == null) {
            return Result.failure();
        }

        Intent intent = new Intent(appContext, PollingService.class);
        intent.setAction(action);
        // From API 26 (O), startForegroundService is used because plain background service starts
        // are restricted; the service then enters the foreground in its own onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.startForegroundService(intent);
        } else {
            appContext.startService(intent);
        }

        // Success only means the start request was issued, not that the service is already
        // polling.
        return Result.success();
    }

    @Override
    public Object getForegroundInfo(Continuation<? super ForegroundInfo> d) {
        // WorkManager asks for this when the work must run in the foreground; the notification
        // itself is built by WorkSchedulerHelper.
        NotificationCompat.Builder config = WorkSchedulerHelper.getNotificationBuilder(appContext);
        return new ForegroundInfo(9999, config.build());
    }

    public static final class Companion {
        private Companion() {}
    }

    public static final Companion COMPANION = new Companion();
}
