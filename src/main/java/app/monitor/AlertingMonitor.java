/*
 * Turns posted notifications into LMB_NOTIF_ALERTING snapshots, but only when the posting package
 * and channel match a pair from the configured channel list. The constructor parses
 * config.getAlertingNotificationChannels() into channelMap and fills the fixed keyword set.
 * onSessionEnd registers the instance with ListenerBridge and onSessionStart removes it again.
 * Each onNotificationPosted call runs buildAlertEvent and dispatches any non-null result, and
 * connected follows the listener connection callbacks so that isInitialized can report it.
 */
package app.monitor;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.cyvaro.CyvaRoConfig;
import app.events2.AppSnapshot;
import app.events2.EventKey;
import app.events2.EventType;
import app.logging.LmbLogger;
import notification.ListenerBridge;
import notification.NotificationInfo;
import notification.NotificationListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

/**
 * A simple notification monitor that checks for alerting notifications with keywords.
 */
public class AlertingMonitor extends BaseFeature implements NotificationListener {
    /**
     * Maps a package name to the one channel id accepted from it; it is built once in the
     * constructor, so later config changes are not picked up.
     */
    public final HashMap<String, String> channelMap;
    /**
     * Lowercase substrings searched for in the notification text; matching uses contains, so "out"
     * also hits words such as "about".
     */
    public final Set<String> allowedKeywords = new HashSet<>();
    public static AlertingMonitor instance;
    public final String logTag;
    public final LmbLogger logger;
    /**
     * Set and cleared only by onListenerConnected and onListenerDisconnected; isInitialized
     * returns it.
     */
    public boolean connected = false;

    public AlertingMonitor(@NonNull LmbLogger logger,
                           @NonNull CyvaRoConfig config) {
        super(new HashSet<>(Collections.singleton(EventType.LMB_NOTIF_ALERTING)),
                new String[]{"NOTIFICATION_ACCESS"}
        );

        this.logger = logger;
        this.logTag = logger.getTag(this);
        this.channelMap = parseChannelMap(config.getAlertingNotificationChannels());

        // Any of these
        allowedKeywords.add("code");
        allowedKeywords.add("verification");
        allowedKeywords.add("registration");
        allowedKeywords.add("registered");
        allowedKeywords.add("logged");
        allowedKeywords.add("out");
    }

    /**
     * Creates the shared instance lazily on the first call, which uses AppContext.requireInstance,
     * so the app context has to be available by then.
     */
    public static synchronized AlertingMonitor getInstance() {
        if (instance == null) {
            AppContext context = AppContext.requireInstance();
            instance = new AlertingMonitor(LmbLogger.getInstance(), CyvaRoConfig.getInstance(context));
        }

        return instance;
    }



    /**
     * Returns null when the package or channel is missing, or when the channel differs from
     * channelMap's entry; a package absent from the map gives a null regChannel, so equals fails
     * and it is rejected too.
     */
    public AppSnapshot buildAlertEvent(@NonNull NotificationInfo info) {
        String packageName = info.getPackageName();
        String channelId = info.getChannelId();

        if (packageName == null || channelId == null) {
            return null;
        }

        String regChannel = this.channelMap.get(packageName);

        if (!channelId.equals(regChannel)) {
            return null;
        }

        String text = info.getText();
        JSONArray detected = null;

        // Null or empty text still yields a snapshot, with a null keyword array; otherwise the
        // array may be empty. Example: "You were logged out" lowercased contains "logged" and
        // "out", so both are put in HashSet iteration order.
        if (text != null && text.isEmpty() == false) {
            detected = new JSONArray();
            text = text.toLowerCase();

            for (String key : this.allowedKeywords) {
                if (text.contains(key)) {
                    detected.put(key);
                }
            }
        }

        AppSnapshot snapshot = new AppSnapshot(EventType.LMB_NOTIF_ALERTING, info.getPackageName());
        snapshot.putValue(EventKey.STRING_CHANNEL_ID, channelId);
        snapshot.putValue(EventKey.ARRAY_KEYWORDS, detected);
        return snapshot;
    }

    // Entries are "<package> <channel id>"; malformed entries are skipped.
    public final HashMap<String, String> parseChannelMap(Set<String> notificationChannels) {
        HashMap<String, String> tmp = new HashMap<>();

        for (String notificationChannel : notificationChannels) {
            // Splits on a single space, so "com.x alerts" maps com.x to alerts; a double space
            // gives three parts and the entry is skipped, and a later entry for the same package
            // replaces an earlier one.
            String[] parts = notificationChannel.split(" ");

            if (parts.length != 2) {
                continue;
            }

            tmp.put(parts[0], parts[1]);
        }

        return tmp;
    }

    @Override
    public void onListenerDisconnected() {
        this.logger.debug(this.logTag, "Listener disconnected");
        this.connected = false;
    }

    @Override
    public void onListenerConnected() {
        this.logger.debug(this.logTag, "Listener connected");
        this.connected = true;
    }

    @Override
    public void onSessionEnd(AppContext context) {
        this.logger.debug(this.logTag, "onServiceCreate");
        ListenerBridge.addListener(this);
    }

    @Override
    public void onSessionStart(AppContext context) {
        this.logger.debug(this.logTag, "onDestroy");
        ListenerBridge.removeListener(this);
    }

    @Override
    public void onNotificationPosted(NotificationInfo event) {
        AppSnapshot appEvent = this.buildAlertEvent(event);

        if (appEvent != null) {
            this.dispatchEvent(appEvent);
        }
    }

    @Override
    public void onNotificationRemoved(NotificationInfo event) {

    }

    @Override
    public boolean isInitialized() {
        return this.connected;
    }


}
