package sensors;

import app.alerts.SmsBroadcastManager;
import app.alerts.SmsCallback;
import sms.SmsMessage2;
import app.context.AppContext;
import app.core.Environment2;
import app.logging.LmbLogger;
import app.tasks.SmsAlertTask;

/**
 * Listens for SMS broadcasts while a SIM is present.
 */
public class SmsSensor extends Sensor {
    public static SmsSensor instance;
    public final LmbLogger logger;
    public final String logTag;

    public final SmsMessageListener listener;

    public final Environment2 settings;
    public AppContext receiver;


    public SmsFilter smsFilter;

    {
        // Runs after the Sensor constructor and before the constructor body, so the listener
        // exists before any session starts.
        logger = LmbLogger.getInstance();
        logTag = logger.getTag(this);
        settings = Environment2.requireInstance();
        listener = new SmsMessageListener();
    }

    public SmsSensor(boolean requested) {
        super(requested, new String[]{"android.permission.READ_SMS", "android.permission.RECEIVE_SMS"});
    }

    public static void clearInstance() {
        instance = null;
    }

    /**
     * A call with a different requested value replaces the singleton with a new instance.
     */
    public static synchronized SmsSensor getInstance(boolean requested) {
        if (instance == null) {
            instance = new SmsSensor(requested);
        }

        if (requested != instance.isRequested()) {
            clearInstance();
            instance = new SmsSensor(requested);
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

        // The filter is set before registering, because the listener uses it on the first message.
        smsFilter = SmsFilter.getInstance(receiver);
        SmsBroadcastManager.register(receiver, listener);
    }

    /**
     * updateState will not start a session, and stops a running one, while this returns true.
     */
    @Override
    public boolean isBlocked() {
        // Only enabled if a SIM is present
        return !settings.hasSim();
    }

    public class SmsMessageListener implements SmsCallback {
        /**
         * Only types 1 and 2 are handled. Other types are ignored.
         */
        @Override
        public void onSmsReceived(SmsMessage2 message) {
            logger.debug(logTag, "onSms");
            switch (message.getType()) {
                // Type 1 alerts only for message class 0 and only if it is not a duplicate within
                // the filter window.
                case 1: {
                    if (message.getMessageClass() != 0) {
                        break;
                    }

                    if (smsFilter.isSpam(message)) {
                        break;
                    }
                    new SmsAlertTask(message).execute();
                    break;
                }
                // Type 2 always alerts and skips the duplicate filter.
                case 2: {
                    new SmsAlertTask(message).execute();
                    break;
                }
            }
        }
    }
}
