/*
 * Foreground service that owns one PollingEngine for its whole lifetime. It creates the engine in
 * onCreate, hands it the action of each start command, and stops it in onDestroy.
 */
package com.lantavia.applock.sdk;

import android.content.Intent;

import com.bd.android.shared.services.ForegroundService;

import applock.AppLockConstants;

import polling.PollingEngine;

import notification.NotificationFactory;

public class PollingService extends ForegroundService {
    private final String tag = "al-" + PollingService.class.getSimpleName();

    private PollingEngine poller;

    /**
     * Called from onCreate, onStartCommand and stopService, so every one of these paths shows the
     * notification with AppLockConstants.NOTIFICATION_ID.
     */
    private void promoteToForeground() {
        ForegroundService.enterForeground(this, NotificationFactory.createNotification(this, AppLockConstants.NOTIFICATION_ID));
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        poller = new PollingEngine(this);
        promoteToForeground();
    }

    @Override
    public void onDestroy() {
        // The interval is set to 0 before stop, and the reference is cleared afterwards.
        poller.setInterval(0L);
        poller.stop();
        poller = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        promoteToForeground();

        String action;
        // A null intent becomes "restart", so the engine always receives an action.
        if (intent == null) {
            action = "restart";
        } else {
            action = intent.getAction();
        }

        poller.handleAction(action);

        // If the process is killed, Android restarts the service and redelivers the last intent.
        return START_REDELIVER_INTENT;
    }

    @Override
    public boolean stopService(Intent name) {
        promoteToForeground();
        return super.stopService(name);
    }
}
