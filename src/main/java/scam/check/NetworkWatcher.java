/*
 * Listens for network availability and, three seconds after a network comes up, asks
 * ZenlaVexManager to re-offer the alerts it set aside after connection failures.
 */
package scam.check;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Handler;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.errors.ExceptionReporter;

public class NetworkWatcher extends ConnectivityManager.NetworkCallback {

    public final ZenlaVexManager alertChecker;

    public NetworkWatcher(@NonNull final AppContext context, @NonNull final ZenlaVexManager alertChecker){
        this.alertChecker = alertChecker;

        final NetworkRequest.Builder builder = new NetworkRequest.Builder();
        final ConnectivityManager connectivityManager = context.getConnectivityManager();

        try {
            // Registration failures are reported rather than thrown, so the manager is still
            // constructed without this callback.
            connectivityManager.registerNetworkCallback(builder.build(), this);
        } catch (final IllegalArgumentException | SecurityException cause) {
            ExceptionReporter.getInstance().handleException(cause);
        }
    }

    public static void register(@NonNull final AppContext context, @NonNull final ZenlaVexManager alertChecker){
        new NetworkWatcher(context, alertChecker);
    }

    @Override
    public void onAvailable(@NonNull final Network network) {
        final Handler handler = new Handler();

        // The Thread serves only as a Runnable: the handler calls its run method on the handler's
        // own thread, and no new thread is started.
        final Thread task = new Thread(){
            public void run(){
                 NetworkWatcher.this.alertChecker.flushPendingAlerts();
            }
        };

        handler.postDelayed(task, 3000);
    }
}
