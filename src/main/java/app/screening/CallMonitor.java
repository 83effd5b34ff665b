package app.screening;

import android.content.Intent;
import android.os.Build;
import android.telecom.Call;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.errors.ExceptionReporter;
import app.logging.LmbLogger;
import app.permission2.BasePermissionChecker;
import call.screening.CallInfo;
import call.screening.CallScreeningResponse;

import com.lantavia.lambada.shared.phone.ScreeningService;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Turns call events from the phone listener, broadcasts and the screening service into listener
 * callbacks, filter checks and screening responses.
 */
public class CallMonitor {
    private static CallMonitor instance = null;

    private final ExceptionReporter errorLogger;
    private final LmbLogger log;
    private final CallStateTracker stateTracker;
    private final String tag;
    private ScreeningService screeningService;

    private final CopyOnWriteArraySet<CallFilter> callFilters = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<CallStateListener> callStateListeners = new CopyOnWriteArraySet<>();
    private final CallScreeningHelper screeningHelper = new CallScreeningHelper();
    private PhoneStateReceiver phoneListener = null;


    public CallMonitor(@NonNull ExceptionReporter errorLogger, @NonNull LmbLogger log, @NonNull CallStateTracker stateTracker) {
        this.errorLogger = errorLogger;
        this.log = log;
        this.tag = log.getTag(this);
        this.stateTracker = stateTracker;
    }


    @NonNull
    public static synchronized CallMonitor getInstance() {
        if (instance == null) {
            instance = new CallMonitor(ExceptionReporter.getInstance(), LmbLogger.getInstance(), new CallStateTracker());
        }

        return instance;
    }

    /**
     * Kind 0 counts as handled with no screening, kind 1 goes to the screening service, and any
     * other kind returns false.
     */
    public boolean screenCall(@NonNull CallInfo info, boolean silence) {
        if (info.getKind() == 0) {
            return true;
        } else if (info.getKind() == 1) {
            CallScreeningResponse response = new CallScreeningResponse();
            response.setSilenceCall(silence);
            return screenCallWithService(info, response);
        } else {
            return false;
        }
    }

    public void onPhoneStateChanged(int state, String phoneNumber) {
        CallInfo info = CallInfo.fromNumber(state, phoneNumber);
        if (info == null) {
            return;
        }

        // Allowed calls get no callbacks, as on the broadcast path.
        if (info.isAllowedCall()) {
            return;
        }

        // Listeners hear of the ring before filters run; onIntentReceived uses the opposite order.
        if (TelephonyManager.CALL_STATE_RINGING == state) {
            dispatchToListeners(CallStateListener::onRinging, info);
            applyCallFilters(info);
        } else if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
            dispatchToListeners(CallStateListener::onOffhook, info);
        } else if (state == TelephonyManager.CALL_STATE_IDLE) {
            dispatchToListeners(CallStateListener::onIdle, info);
        } else {
            errorLogger.handleException(new IllegalStateException("Unknown state: " + state));
        }
    }

    public void onIntentReceived(@NonNull Intent intent) {
        CallInfo info = CallInfo.fromIntent(intent);
        if (info == null) {
            return;
        }

        // Allowed or suspicious calls get no callbacks from this path.
        if (info.isAllowedCall() || info.isSuspicious()) {
            return;
        }

        // A missing state extra ends in the unknown-state report as "null".
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            applyCallFilters(info);
            dispatchToListeners(CallStateListener::onRinging, info);
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            dispatchToListeners(CallStateListener::onOffhook, info);
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            dispatchToListeners(CallStateListener::onIdle, info);
        } else {
            errorLogger.handleException(new IllegalStateException("Unknown state: " + state));
        }
    }

    public void onCallAdded(@NonNull Call.Details details) {
        // Screening based on Call.Details needs API 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }


        CallInfo info = CallInfo.fromDetails(details);
        if (info == null) {
            return;
        }

        // Suspicious calls are screened at once and skip filters and listeners.
        if (info.isSuspicious()) {
            screenCall(info, false);
        } else {
            applyCallFilters(info);
            dispatchToListeners(CallStateListener::onRinging, info);
        }
    }

    // Falls back to screening the call when no filter handles it.
    private void applyCallFilters(@NonNull CallInfo info) {
        boolean keep = false;
        // Stops at the first filter that returns true. A filter that throws is reported and counts
        // as not handling the call.
        for (CallFilter filter : callFilters) {
            try {
                if (filter.accept(info)) {
                    keep = true;
                    break;
                }
            } catch (Exception e) {
                errorLogger.handleException(e);
            }
        }

        if (keep) {
            return;
        }

        // Below API 29 a call no filter handled is left alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            screenCall(info, false);
        }
    }

    /**
     * A second call, or one without READ_PHONE_STATE, registers nothing. Synchronized so two
     * callers cannot both register a listener.
     */
    public synchronized void startListening(@NonNull AppContext context) {
        if (!BasePermissionChecker.isGranted(context, "android.permission.READ_PHONE_STATE")) {
            return;
        }

        if (phoneListener != null) {
            return;
        }

        phoneListener = new PhoneStateReceiver(context);
        TelephonyManager manager = context.getTelephonyManager();
        //noinspection deprecation
        manager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * The tracker runs first and outside the try, so its exceptions reach the caller. Other
     * listeners' exceptions are reported and the loop goes on.
     */
    private void dispatchToListeners(@NonNull CallStateAction action, @NonNull CallInfo info) {
        action.dispatch(stateTracker, info);
        for (CallStateListener listener : callStateListeners) {
            try {
                action.dispatch(listener, info);
            } catch (Exception e) {
                errorLogger.handleException(e);
            }
        }
    }

    /**
     * Only kind 1 calls can be screened. Each failure is reported and returns false instead of
     * throwing.
     */
    public boolean screenCallWithService(@NonNull CallInfo info, @NonNull CallScreeningResponse response) {
        if (info.getKind() == 1) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                errorLogger.handleException(new UnsupportedOperationException("old api"));
            } else {
                ScreeningService service = screeningService;
                if (service != null) {
                    return screeningHelper.respondToScreening(service, info, response);
                } else {
                    errorLogger.handleException(new IllegalStateException("no service"));
                }
            }
        }

        return false;
    }

    /**
     * Passing null detaches the service; later screening then reports "no service".
     */
    public void setScreeningService(ScreeningService service) {
        this.screeningService = service;
    }

}
