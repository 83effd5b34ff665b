package app.monitor;

import android.app.Notification;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.core.QueueProcessor;
import app.errors.ExceptionReporter;
import app.events2.AppSnapshot;
import app.events2.EventKey;
import app.events2.EventType;
import app.license.VendingInfo;
import app.logging.LmbLogger;
import notification.ListenerBridge;
import notification.NotificationInfo;
import notification.NotificationListener;
import tracker.PackageTracker;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Watches posted notifications and turns a matching store alert into an LMB_GPLAY_ALERT event.
 * Matching runs on a queue worker, not inside the listener callback.
 */
public class PlayProtectAlertHandler extends BaseFeature {
    protected final ExceptionReporter errorReporter = ExceptionReporter.getInstance();
    protected final LmbLogger log = LmbLogger.getInstance();
    protected final String tag = this.log.getTag(this);
    protected AppContext serviceContext = AppContext.requireInstance();
    protected ListenerCallback listenerCallback;

    protected static PlayProtectAlertHandler instance;

    protected final NotificationQueue queue = new NotificationQueue(AppContext.requireInstance());

    protected static final Integer alertType = 2;
    /**
     * Group 1 captures everything after the first period that follows the phrase. matches() needs
     * the whole text to fit, and without DOTALL any line break stops a match.
     */
    protected static Pattern playProtectPattern = Pattern.compile(".*?Google Play Protect.*?\\.(.*)");
    protected static int requiredActionCount = 1;
    protected static int requiredFlag = 256;

    /**
     * Created lazily; synchronized so that concurrent first calls share one instance.
     */
    @NonNull
    public static synchronized PlayProtectAlertHandler getInstance() {
        if (instance == null) {
            instance = new PlayProtectAlertHandler();
        }

        return instance;
    }

    protected PlayProtectAlertHandler() {
        super(new HashSet<>(Arrays.asList(new EventType[]{EventType.LMB_GPLAY_ALERT})));
    }

    /**
     * Offer failures are reported, not thrown, so the notification callback never sees them.
     */
    private void enqueueNotification(NotificationInfo info) {
        try {
            this.queue.offer(info);
        } catch (Exception e) {
            errorReporter.handleException(e);
        }
    }

    /**
     * Runs for each queued item. Every check returns silently; an alert goes out only when the
     * package, text pattern, action count and flags all agree.
     */
    private void checkNotification(NotificationInfo notificationInfo) {
        if (notificationInfo == null){
            return;
        }
        if (notificationInfo.getPackageName() == null) {
            return;
        }
        if (!notificationInfo.getPackageName().equals("com.android.vending")){
            return;
        }
        String notificationText = notificationInfo.getText();

        if (notificationText == null) {
            return;
        }

        Matcher matcher = playProtectPattern.matcher(notificationText);
        if (!matcher.matches()){
            return;
        }

        String detectedApp = matcher.group(1);

        int nrActions = 0;
        Notification.Action[] actions = notificationInfo.getActions();
        if (actions != null) {
            nrActions = actions.length;
        }

        // Needs exactly requiredActionCount actions; a null action array counts as zero.
        if (nrActions != requiredActionCount){
            return;
        }

        int flags = notificationInfo.getFlags();
        // Every bit of requiredFlag must be set; extra bits are allowed.
        if ((flags & requiredFlag) != requiredFlag) {
            return;
        }

        detectedApp = detectedApp.trim();

        // First installed app label that appears in the alert text
        String detectedPackageLabel = "";
        // Labels are tried in the returned set's iteration order, so when several labels occur in
        // the text the first one met wins.
        Set<String> installedAppLabels = PackageTracker.getInstance(serviceContext).getLabels(true);
        for (String label : installedAppLabels){
            if (detectedApp.contains(label)){
                detectedPackageLabel = label;
                break;
            }
        }

        JSONArray detectedPackageName = new JSONArray();

        String detectedPackageNameString = "";
        // With no matching label the alert is still sent, with empty strings and an empty JSON
        // array.
        if (!"".equals(detectedPackageLabel)){
            detectedPackageName = PackageEventMonitor.getInstance().getPackagesAsJson(detectedPackageLabel);

            if (detectedPackageName != null) {
                try {
                    // Only the first package for the label becomes the main name; the whole array
                    // is sent as possible names. An empty array makes get(0) throw, and that is
                    // rethrown unchecked.
                    detectedPackageNameString = detectedPackageName.get(0).toString();
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        sendAlert(detectedPackageNameString, detectedPackageLabel, detectedPackageName);
    }

    @SuppressWarnings({"SameParameterValue"})
    private void sendAlert(String possibleApp, String applicationLabel, JSONArray possiblePackageNames) {

        // The event key is the first package name, and the type is always alertType (2).
        dispatchEvent(new AppSnapshot(EventType.LMB_GPLAY_ALERT, possibleApp)
                .putValue(EventKey.STRING_APPLICATION_LABEL, applicationLabel)
                .putValue(EventKey.INTEGER_TYPE, alertType)
                .putValue(EventKey.INTEGER_VER_CODE, VendingInfo.getInstance(serviceContext).getVersionCode())
                .putValue(EventKey.ARRAY_POSSIBLE_PACKAGE_NAMES, possiblePackageNames));
    }

    @Override
    public void onSessionStart(AppContext context) {
        this.log.debug(this.tag, "onDestroy");
        if (null != this.listenerCallback) {
            this.listenerCallback.disconnect();
            ListenerBridge.removeListener(this.listenerCallback);
            this.listenerCallback = null;
        }
        queue.stopWorker();
    }

    @Override
    public void onSessionEnd(AppContext context) {
        this.log.debug(this.tag, "onServiceCreate");
        this.listenerCallback = new ListenerCallback();
        ListenerBridge.addListener(this.listenerCallback);
        this.listenerCallback.connect();
    }


    /**
     * Posts are enqueued only between connect() and disconnect(); isInitialized reports the same
     * flag.
     */
    protected class ListenerCallback implements NotificationListener {
        private boolean connected = false;

        @Override
        public void onListenerConnected() {
        }

        @Override
        public void onListenerDisconnected() {
            PlayProtectAlertHandler.this.log.debug(PlayProtectAlertHandler.this.tag, "Notification listener connected");
        }

        @Override
        public void onNotificationPosted(NotificationInfo info) {
            if (connected) {
                PlayProtectAlertHandler.this.enqueueNotification(info);
            }
        }

        @Override
        public void onNotificationRemoved(NotificationInfo paramNotificationInfo) {
        }

        @Override
        public boolean isInitialized() {
            return this.connected;
        }

        public void connect() {
            this.connected = true;
        }

        public void disconnect() {
            this.connected = false;
        }
    }

    /**
     * Hands each item the worker takes from the queue to checkNotification.
     */
    protected class NotificationQueue extends QueueProcessor<NotificationInfo> {

        protected NotificationQueue(@NonNull AppContext context) {
            super(context, "NotificationChecker", true, 200, 10);
        }

        @Override
        public void process(AppContext context, NotificationInfo info) {
            PlayProtectAlertHandler.this.checkNotification(info);
        }
    }
}
