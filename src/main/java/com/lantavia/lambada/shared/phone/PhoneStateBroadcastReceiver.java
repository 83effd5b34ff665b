package com.lantavia.lambada.shared.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import app.context.AppContext;
import app.support2.Bootstrap;
import app.logging.LmbLogger;
import app.screening.CallMonitor;

/**
 * This class receives broadcasts for "android.intent.action.PHONE_STATE" intents and forwards them
 * to the callMonitor singleton instance.
 */
public class PhoneStateBroadcastReceiver extends BroadcastReceiver {

    public final static LmbLogger tagFactory = LmbLogger.getInstance();
    public final static String tag = tagFactory.getClassTag(PhoneStateBroadcastReceiver.class);

    public final CallMonitor callMonitor = CallMonitor.getInstance();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a context nothing runs, not even the monitor start.
        if(context == null) {
            return;
        }

        Bootstrap.start(context);

        // This is called on every broadcast before any filtering, so even intents that are ignored
        // below make sure listening is started.
        callMonitor.startListening(AppContext.requireInstance());

        if (intent != null) {
            String intentAction = intent.getAction();

            // Only PHONE_STATE intents that carry an EXTRA_STATE value reach the monitor.
            if (intentAction != null
                    && intentAction.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    && intent.getStringExtra(TelephonyManager.EXTRA_STATE) != null) {
                callMonitor.onIntentReceived(intent);
            }
        }
    }
}
