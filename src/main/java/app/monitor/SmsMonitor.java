/*
 * Turns SMS messages delivered by SmsBroadcastManager into LMB_SMS_RECEIVED or LMB_SMS_SENT
 * events, carrying the features SmsMessage2 exposes: source, URLs, body length, word count and
 * min-hash, address traits and carrier. onSessionEnd fetches the PermissionTracker and
 * ScreenStateMonitor and adds the listener, and onSessionStart removes it. updateState keeps the
 * feature inactive while there is no SIM. processSms reads screenState and smsHelper only for sent
 * messages, and both are assigned in onSessionEnd.
 */
package app.monitor;

import android.Manifest;

import androidx.annotation.NonNull;

import com.lantavia.lambada.cs.CleanState;

import app.cyvaro.CyvaRoConfig;
import app.core.Environment2;
import app.events2.AppSnapshot;
import app.events2.EventKey;
import app.events2.EventType;
import app.context.AppContext;
import app.logging.LmbLogger;
import app.permission.PermissionTracker;

import app.alerts.SmsBroadcastManager;
import app.alerts.SmsCallback;
import sms.SmsMessage2;

import java.util.Arrays;
import java.util.HashSet;

import vd.ScreenStateMonitor;

public class SmsMonitor extends BaseFeature {
    public final LmbLogger logManager = LmbLogger.getInstance();
    public final String tag = logManager.getTag(this);
    public final SmsListener smsListener = new SmsListener();
    /**
     * Fetched once when the singleton is constructed and read again by each updateState call.
     */
    public final Environment2 cleanState = Environment2.requireInstance();
    public PermissionTracker smsHelper;
    public ScreenStateMonitor screenState;
    public static SmsMonitor instance;

    public SmsMonitor() {
        super(new HashSet<>(Arrays.asList(EventType.LMB_SMS_RECEIVED, EventType.LMB_SMS_SENT)),
                new String[] { Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS });
    }

    /**
     * Retrieves an existing instance of the class or, if none
     * exists, it creates a new one and returns it to the caller.
     * The single instances is created in a thread safe manner in case
     * the instance does not already exist
     *
     * @return the {@link SmsMonitor} singleton instance
     */
    @NonNull
    public static synchronized SmsMonitor getInstance() {
        if (instance == null) {
            instance = new SmsMonitor();
        }

        return instance;
    }

    @Override
    public void updateState(@NonNull CyvaRoConfig config, @NonNull CleanState state) {
        // Without a SIM the feature is forced inactive and the superclass update is skipped, so
        // config and state have no effect until a SIM is reported.
        if (!cleanState.hasSim()) {
            setActive(false);
            return;
        }

        super.updateState(config, state);
    }

    @Override
    public void onSessionStart(AppContext context) {
        SmsBroadcastManager.removeListener(context, smsListener);
    }

    @Override
    public synchronized void onSessionEnd(AppContext context) {
        // smsHelper and screenState are used only by the sent-message branch of processSms.
        smsHelper = PermissionTracker.getInstance(context);
        SmsBroadcastManager.addListener(context, smsListener);
        screenState = ScreenStateMonitor.getInstance(context);
    }

    public final void processSms(SmsMessage2 message) {
        // While inactive, messages are dropped, not queued.
        if (!isActive()) {
            return;
        }
        
        // Type 1 means received and any other value means sent. Example: type 2 produces
        // LMB_SMS_SENT.
        EventType eventType = message.getType() == 1 ? EventType.LMB_SMS_RECEIVED : EventType.LMB_SMS_SENT;
        
        AppSnapshot appSnapshot = new AppSnapshot(eventType, message.getPackageName())
                .putValue(EventKey.INTEGER_SOURCE, message.getSource())
                .putValue(EventKey.ARRAY_URLS, message.getUrls())
                .putValue(EventKey.INTEGER_SMS_BODY_LENGTH, message.getBodyLength())
                .putValue(EventKey.INTEGER_SMS_BODY_WORD_COUNT, message.getBodyWordCount())
                .putValue(EventKey.ARRAY_SMS_BODY_MINHASH, message.getBodyMinHash())
                .putValue(EventKey.LONG_SMS_BODY_MINHASH_CRC, message.getBodyMinHashCrc())
                .putValue(EventKey.INTEGER_SMS_ADDRESS_LENGTH, message.getAddressLength())
                .putValue(EventKey.BOOLEAN_SMS_ADDRESS_HAS_ALPHA, message.hasAlphaInAddress())
                .putValue(EventKey.STRING_SMS_ADDRESS_COUNTRY_CODE, message.getAddressCountryCode())
                .putValue(EventKey.STRING_SMS_CARRIER_NAME, message.getCarrierName())
                .putValue(EventKey.STRING_SMS_CARRIER_ID, message.getCarrierId())
                .putValue(EventKey.STRING_APP, DefaultSmsSensor.getInstance().getCurrentSmsPackage());

        // Only sent messages get the screen state and the JSON list of SMS-capable packages, since
        // both describe the device when the message left.
        if (eventType == EventType.LMB_SMS_SENT) {
            appSnapshot.putValue(EventKey.BOOLEAN_IS_SCREEN_ON, screenState.isScreenOn())
                    .putValue(EventKey.ARRAY_SMS_SENDER_APPS, smsHelper.getSmsPackagesJson());
        }

        dispatchEvent(appSnapshot);
    }

    public class SmsListener implements SmsCallback {

        @Override
        public void onSmsReceived(SmsMessage2 message) {
            // Each callback goes straight to processSms, which makes its own active check.
            processSms(message);
        }
    }
}
