package sensors;

import app.alerts.SmsBroadcastManager;
import app.alerts.SmsCallback;
import sms.SmsMessage2;
import app.context.AppContext;
import app.core.Environment2;
import app.logging.LmbLogger;
import app.tasks.SmsAlertTask;

/**
 * SMS sensor gated on notification access instead of SMS permissions, and it also needs a SIM.
 */
public class SmsAccessSensor extends Sensor {
    public static SmsAccessSensor instance;
    public final LmbLogger logger;
    public final String logTag;
    public final NotificationSmsListener listener;
    public final Environment2 settings;
    public AppContext receiver;
    public SmsFilter smsFilter;

    {
        logger = LmbLogger.getInstance();
        logTag = logger.getTag(this);
        settings = Environment2.requireInstance();
        listener = new NotificationSmsListener();
    }

    public SmsAccessSensor(boolean requested) {
        super(requested, new String[]{"NOTIFICATION_ACCESS"});
    }

    private static void clearInstance() {
        instance = null;
    }

    /**
     * A call with a different requested value replaces the singleton with a new instance.
     */
    public static synchronized SmsAccessSensor getInstance(boolean requested) {
        if (instance == null) {
            instance = new SmsAccessSensor(requested);
        }

        if (requested != instance.isRequested()) {
            clearInstance();
            instance = new SmsAccessSensor(requested);
        }

        return instance;
    }

    @Override
    public void onSessionStop(AppContext context) {
        SmsBroadcastManager.unregister(AppContext.requireInstance(), listener);
        receiver = null;
    }

    @Override
    public synchronized void onSessionStart(AppContext context) {
        receiver = AppContext.requireInstance();

        // Uses the same SmsFilter singleton as SmsSensor, so a message seen by both sensors within
        // the window counts as a duplicate.
        smsFilter = SmsFilter.getInstance(receiver);
        SmsBroadcastManager.register(receiver, listener);
    }

    @Override
    public boolean isBlocked() {
        // Only enabled if a SIM is present
        return !settings.hasSim();
    }

    public class NotificationSmsListener implements SmsCallback {

        /**
         * Alerts only for type 1, class 2 messages that the shared filter has not seen recently.
         */
        @Override
        public void onSmsReceived(SmsMessage2 message) {
            logger.debug(logTag, "onSms");
            if (message.getType() != 1) {
                return;
            }

            if (message.getMessageClass() != 2) {
                return;
            }

            if (smsFilter.isSpam(message)) {
                return;
            }

            new SmsAlertTask(message).execute();
        }
    }
}
