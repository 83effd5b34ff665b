package com.lantavia.applock.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.CoroutineWorker;
import androidx.work.WorkerParameters;

import g4.g_2;

import hn.d_2;

import applock.WorkSchedulerHelper;

import m1.b0_2;

/**
 * Starts PollingService with the action stored in the work input.
 */
public final class PollingStartingWorker extends CoroutineWorker {
    private final Context appContext;

    public PollingStartingWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        appContext = context;
    }

    @Override
    public Object r(d_2<? super Result> d) {
        String action = g().j("intent_action_field");
        // Without an action the work fails and the service is not started.
        if (action == null) {
            return Result.failure();
        }

        Intent intent = new Intent(appContext, PollingService.class);
        intent.setAction(action);
        // startForegroundService exists only from Android O; earlier versions use a plain start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.startForegroundService(intent);
        } else {
            appContext.startService(intent);
        }

        return Result.success();
    }

    @Override
    public Object t(d_2<? super g_2> d) {
        b0_2.e_2 config = WorkSchedulerHelper.getNotificationBuilder(appContext);
        // The notification content comes from WorkSchedulerHelper's builder.
        return new g_2(9999, config.c());
    }

    public static final class Companion {
        private Companion() {}
    }

    public static final Companion COMPANION = new Companion();
}
