/*
 * Reports connectivity changes as LMB_GLOBAL_CONN_CHANGE events from three sources. A background
 * thread makes a one-off connected check, a Wi-Fi state receiver runs on its own handler thread,
 * and a network callback reports networks becoming available or lost. The receiver and the
 * callback go through sendIfChanged, which compares against the last status stored per key in
 * shared preferences; the one-off check dispatches directly. onSessionEnd sets all of this up, and
 * onSessionStart unregisters the receiver, quits the looper and unregisters the callback, logging
 * and reporting each failure.
 */
package app.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;

import app.events2.AppSnapshot;
import app.events2.EventKey;
import app.events2.EventType;
import app.context.AppContext;
import app.errors.ExceptionReporter;
import app.logging.LmbLogger;
import app.support2.Bootstrap;
import cloud.CloudService;

import java.util.Collections;
import java.util.HashSet;

public class ConnectivityMonitor extends BaseFeature {
    public static ConnectivityMonitor instance;
    public final ExceptionReporter exceptionReporter = ExceptionReporter.getInstance();
    public final LmbLogger logManager = LmbLogger.getInstance();
    public final String tag = logManager.getTag(this);
    public WifiStateReceiver wifiReceiver;
    public ConnectivityManager connectivityManager;
    public ConnectivityManager.NetworkCallback networkCallback;
    public SharedPreferences prefs;
    public Looper looper;

    public ConnectivityMonitor() {
        super(new HashSet<>(Collections.singletonList(EventType.LMB_GLOBAL_CONN_CHANGE)));
        markForced();
    }

    /**
     * Creates a new instance of the class or returns an already
     * existing one. The single instances is created in a thread
     * safe manner in case the instance does not already exist
     *
     * @return the {@link ConnectivityMonitor} singleton instance
     */
    @NonNull
    public synchronized static ConnectivityMonitor getInstance() {
        if (instance == null) {
            instance = new ConnectivityMonitor();
        }

        return instance;
    }

    /**
     * Without preferences every snapshot is sent. Otherwise a snapshot goes out only when status
     * differs from the value stored under key, and -1 is the default when none is stored. Network
     * statuses are 0 or 1 and Wi-Fi states are WifiManager constants, so the first report for a
     * key is always sent. Example: the Wi-Fi key holds WIFI_STATE_ENABLED and another enabled
     * broadcast arrives, so nothing is sent.
     */
    public final void sendIfChanged(AppSnapshot snapshot, String key, int status) {
        if (prefs == null) {
            dispatchEvent(snapshot);

            return;
        }

        int prevStatus = prefs.getInt(key, -1);
        if (status != prevStatus) {
            dispatchEvent(snapshot);
            // The stored value is updated only after dispatch, through apply, which writes to disk
            // asynchronously.
            prefs.edit().putInt(key, status).apply();
        }
    }

    public final boolean isNetworkConnected() {
        // A null NetworkInfo, meaning no active network, counts as disconnected.
        // connectivityManager is set in onSessionEnd, so this needs that call first.
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public final void registerNetworkCallback(AppContext context) {
        networkCallback = new NetworkStateCallback(context);
        // The request is built with the builder's defaults, and no capabilities or transports are
        // added here.
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
    }

    @Override
    public void onSessionStart(AppContext context) {
        try {
            // A failure here is logged and reported, and teardown goes on to the looper and the
            // network callback.
            context.unregisterReceiver(wifiReceiver);
        } catch (Exception e) {
            logManager.error(tag, "Failed unregistering connectivityChangeReceiver: " + e.getMessage());

            exceptionReporter.handleException(e);
        }
        wifiReceiver = null;

        if (looper != null) {
            looper.quit();
        }
        looper = null;

        try {
            // As with the receiver, a failure is logged and reported rather than thrown, and the
            // field is cleared anyway.
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } catch (Exception e) {
            logManager.error(tag, "Failed unregistering network callback: " + e.getMessage());

            exceptionReporter.handleException(e);
        }
        networkCallback = null;
    }

    @Override
    public synchronized void onSessionEnd(AppContext context) {
        // prefs is set before the receiver and callback are registered, so their first reports
        // already compare against stored values.
        prefs = context.getPreferences("LAMBADA_CONNECTIVITY_CHANGE_SHARED_PREFERENCES");
        connectivityManager = context.getConnectivityManager();

        // The connectivity check runs on a separate thread. Its event is dispatched
        // unconditionally and does not update the stored "CONNECTION_TYPE_NETWORK" value, so a
        // following callback report can repeat the same status.
        new Thread() {
            @Override
            public void run() {
                boolean connected = isNetworkConnected();
                int status = connected ? 1 : 0; // 1 = connected; 0 = disconnected

                dispatchEvent(new AppSnapshot(EventType.LMB_GLOBAL_CONN_CHANGE, null, true)
                        .putValue(EventKey.INTEGER_TYPE, 0) // Network connection changed
                        .putValue(EventKey.INTEGER_STATUS, status));
            }
        }.start();

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        wifiReceiver = new WifiStateReceiver();

        HandlerThread thread = new HandlerThread("LAMBADA_CONNECTIVITY_CHANGE_SENSOR_HANDLER_THREAD");
        thread.start();

        looper = thread.getLooper();
        Handler handler = new Handler(looper);

        //noinspection ConstantConditions
        context.registerCompatReceiverWithPermission(wifiReceiver, intentFilter, null, handler);

        // The network callback is registered last, after prefs and connectivityManager are in
        // place.
        registerNetworkCallback(context);
    }

    public class WifiStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bootstrap.start(context);

            final String action = intent.getAction();

            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // WIFI_STATE_UNKNOWN is used when the intent carries no state extra.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

                AppSnapshot snapshot = new AppSnapshot(EventType.LMB_GLOBAL_CONN_CHANGE, null)
                        .putValue(EventKey.INTEGER_TYPE, 1) // Wifi status changed
                        .putValue(EventKey.INTEGER_STATUS, state); // State constants from WifiManager

                // The action string serves as the preference key, so the Wi-Fi state is stored
                // apart from the network status under "CONNECTION_TYPE_NETWORK".
                sendIfChanged(snapshot, action, state);
            }
        }
    }

    public class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
        public final CloudService cloudService;
        /**
         * This holds -1 until the first callback on this instance. A new instance is made on each
         * registration, so the value starts over each time.
         */
        public int lastState = -1;

        public NetworkStateCallback(AppContext context) {
            cloudService = CloudService.getInstance(context);
        }

        public final void reportState(int state) {
            AppSnapshot snapshot = new AppSnapshot(EventType.LMB_GLOBAL_CONN_CHANGE, null)
                    .putValue(EventKey.INTEGER_TYPE, 0) // Network connection changed
                    .putValue(EventKey.INTEGER_STATUS, state); // 1 = connected; 0 = disconnected

            sendIfChanged(snapshot, "CONNECTION_TYPE_NETWORK", state);
        }

        @Override
        public void onAvailable(@NonNull Network network) {
            reportState(1);

            // scheduleSend is skipped on the first availability after registration. Example: after
            // registering, onAvailable reports 1 without sending, onLost reports 0, and the next
            // onAvailable calls scheduleSend. The call does not depend on whether sendIfChanged
            // actually dispatched.
            if(lastState != -1) {
                cloudService.scheduleSend();
            }

            lastState = 1;
        }

        @Override
        public void onLost(@NonNull Network network) {
            reportState(0);

            lastState = 0;
        }
    }
}
