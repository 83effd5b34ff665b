/*
 * Forwards location-update broadcasts to LocationJobIntentService, but only while AntiTheftSdk is
 * running and feature 1984 is enabled; in every other case it returns without doing any work.
 */
package com.lantavia.antitheft.sdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bd.android.shared.DebugLog;
import com.lantavia.antitheft.sdk.LocationJobIntentService;
import com.lantavia.antitheft.sdk.AntiTheftSdk;

public class LocationReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        if (context == null) {
            return;
        }
        if (!AntiTheftSdk.isRunning()) {
            return;
        }
        if (!AntiTheftSdk.getInstance().isFeatureEnabled(1984)) {
            return;
        }

        final String action = intent.getAction();

        DebugLog.v("BDAPP", "antitheft.LocationReceiver, action=" + action);

        if (TextUtils.isEmpty(action)) {
            return;
        }

        // Only this exact action is forwarded, and the whole intent, extras included, is handed to
        // the service's queue.
        if (action.equals("com.lantavia.antitheft.sdk.RECEIVE_NEW_LOCATIONS")) {
            LocationJobIntentService.enqueue(context, intent);
        }
    }
}
