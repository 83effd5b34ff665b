package app.alerts;

import android.content.Context;
import android.content.Intent;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.lantavia.lambada.shared.sms.logic.LambadaSmsService;
import com.lantavia.lambada.shared.sms.logic.LambadaSmsWorker;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import sms.SmsMessage2;

/**
 * Hands each SMS read by the SMS receiver, the SMS provider observer or the notification sensor
 * to the registered listeners. Dispatch is enabled while at least one listener is registered; the
 * first listener starts the SMS provider observer (LambadaSmsService, or LambadaSmsWorker where a
 * background start is refused) and the last one to leave stops it.
 */
public final class SmsBroadcastManager {
    private static final Set<SmsCallback> listeners = new CopyOnWriteArraySet<>();

    private SmsBroadcastManager() {
    }

    public static synchronized void register(Context context, SmsCallback listener) {
        if (listener != null && listeners.add(listener) && listeners.size() == 1) {
            try {
                context.startService(new Intent(context, LambadaSmsService.class));
            } catch (IllegalStateException notAllowed) {
                WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.from(LambadaSmsWorker.class));
            }
        }
    }

    public static synchronized void unregister(Context context, SmsCallback listener) {
        if (listeners.remove(listener) && listeners.isEmpty()) {
            context.stopService(new Intent(context, LambadaSmsService.class));
            LambadaSmsWorker.cancelWork();
        }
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
