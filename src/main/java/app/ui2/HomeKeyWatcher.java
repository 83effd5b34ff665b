/*
 * Listens for the system broadcast that closes system dialogs and calls the exit listener when its
 * reason is the home key. startWatch2 registers the receiver, not exported to other apps, and
 * stopWatch2 unregisters it. The watching flag makes repeated start or stop calls do nothing.
 */
package app.ui2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bd.android.shared.BDUtils;

import androidx.core.content.ContextCompat;

public class HomeKeyWatcher {
    public static final String TAG = "b";
    public Context context;
    public IntentFilter filter;
    public CloseDialogReceiver receiver = new CloseDialogReceiver();
    public boolean watching = false;
    public ExitCallback listener;

    public HomeKeyWatcher(Context context) {
        this.context = context;
        this.filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    public void setListener(ExitCallback listener) {
        this.listener = listener;
    }

    public class CloseDialogReceiver extends BroadcastReceiver {
        public final String reasonKey = "reason";
        public final String recentAppsValue = "recentapps";
        public final String homeKeyValue = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only broadcasts that carry a reason go further; a "recentapps" reason is logged but
            // does not call the listener.
            if (action != null && action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(reasonKey);
                if (reason != null) {
                    BDUtils.logDebugDebug(TAG, "action: " + action + " --- reason: " + reason);
                    // The listener is read when each broadcast arrives, so setListener can change
                    // it while watching.
                    if (listener != null && reason.equals(homeKeyValue)) {
                        listener.onExit();
                    }
                }
            }
        }
    }

    public void startWatch2() {
        if (context == null || receiver == null) return;
        if (!watching) {
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            watching = true;
            BDUtils.logDebugDebug(TAG, "startWatch()");
        }
    }

    public void stopWatch2() {
        if (context == null || receiver == null) return;
        if (watching == true) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, which the watching flag prevents.
            context.unregisterReceiver(receiver);
            watching = false;
            BDUtils.logDebugDebug(TAG, "stopWatch()");
        }
    }
}
