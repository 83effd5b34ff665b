package app.screening;

import android.telephony.PhoneStateListener;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.logging.LmbLogger;

/**
 * Forwards every call-state change to the CallMonitor singleton; the context argument is unused.
 */
public class PhoneStateReceiver extends PhoneStateListener {
    private final CallMonitor monitor;

    private static final LmbLogger log = LmbLogger.getInstance();
    private static final String tag = log.getTag(PhoneStateReceiver.class);

    @SuppressWarnings("unused")
    PhoneStateReceiver(@NonNull AppContext context) {
        this.monitor = CallMonitor.getInstance();
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        monitor.onPhoneStateChanged(state, phoneNumber);
    }
}
