package com.lantavia.lambada.shared.sms.logic;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.context.AppContext;
import app.support2.Bootstrap;
import app.errors.ExceptionReporter;
import app.logging.LmbLogger;
import app.sms.SmsObserverManager;

import app.permission2.BasePermissionChecker;

/**
 * Keeps the SMS observer registered while the service runs. Binding is not offered, since onBind
 * returns null.
 */
public class LambadaSmsService extends Service {

    public final LmbLogger registry;
    public final String tag;

    public LambadaSmsService() {
        registry = LmbLogger.getInstance();
        tag = registry.getTag(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Bootstrap.start(this);
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bootstrap.start(this);
        AppContext context = AppContext.requireInstance();

        // Without READ_SMS the problem is reported, and START_NOT_STICKY keeps the system from
        // recreating the service after it is killed.
        if (!BasePermissionChecker.isGranted(context, Manifest.permission.READ_SMS)) {
            ExceptionReporter.getInstance().handleException(new IllegalStateException("no perm"));
            return START_NOT_STICKY;
        }

        SmsObserverManager.getInstance().register(context);

        // The system recreates the service after a kill and calls onStartCommand again, which
        // registers again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onStartCommand.
        SmsObserverManager.getInstance().unregister();
    }
}
