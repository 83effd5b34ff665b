package app.alerts;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import sms.SmsMessage2;

/**
 * Hands each SMS read by the SMS receiver, the SMS provider observer or the notification sensor
 * to the registered listeners. Dispatch is enabled while at least one listener is registered.
 */
public final class SmsBroadcastManager {
    private static final Set<SmsCallback> listeners = new CopyOnWriteArraySet<>();

    private SmsBroadcastManager() {
    }

    public static void register(Context context, SmsCallback listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public static void unregister(Context context, SmsCallback listener) {
        listeners.remove(listener);
    }

    public static void addListener(Context context, SmsCallback listener) {
        register(context, listener);
    }

    public static void removeListener(Context context, SmsCallback listener) {
        unregister(context, listener);
    }

    public static boolean isEnabled() {
        return !listeners.isEmpty();
    }

    public static void dispatch(SmsMessage2 message) {
        if (message == null) {
            return;
        }
        for (SmsCallback listener : listeners) {
            listener.onSmsReceived(message);
        }
    }

    public static void publish(SmsMessage2 message) {
        dispatch(message);
    }
}
