package com.lantavia.lambada.shared.sms.logic;

import android.Manifest;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.CoroutineWorker;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import app.context.AppContext;
import app.support2.Bootstrap;
import app.errors.ExceptionReporter;
import app.logging.LmbLogger;
import app.sms.SmsObserverManager;

import kotlin.coroutines.Continuation;

import app.permission2.BasePermissionChecker;

/**
 * Registers the SMS observer from a worker instead of the service, but only if READ_SMS is
 * granted.
 */
public class LambadaSmsWorker extends CoroutineWorker {

    public final LmbLogger registry;
    public final String tag;

    public final AppContext deviceState;

    public LambadaSmsWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);

        // Bootstrap must run before AppContext.requireInstance, which supplies deviceState just
        // below.
        Bootstrap.start(context);

        this.registry = LmbLogger.getInstance();
        this.tag = registry.getTag(this);
        this.deviceState = AppContext.requireInstance();
    }

    /**
     * This only unregisters the observer. It does not touch any scheduled work.
     */
    public static void cancelWork() {
        SmsObserverManager.getInstance().unregister();
    }

    @Override
    public Object doWork(@NonNull Continuation<? super ListenableWorker.Result> continuation) {
        // If permission is missing, the problem is reported and the method returns without
        // registering.
        if (!BasePermissionChecker.isGranted(deviceState, Manifest.permission.READ_SMS)) {
            ExceptionReporter.getInstance().handleException(new IllegalStateException("no perm"));
            return ListenableWorker.Result.failure();
        }

        SmsObserverManager.getInstance().register(deviceState);

        return ListenableWorker.Result.success();
    }
}
