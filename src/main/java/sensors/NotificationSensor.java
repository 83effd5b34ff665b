package sensors;

import androidx.annotation.NonNull;

import app.alerts.AlertFactory;
import app.alerts.SmsBroadcastManager;
import app.context.AppContext;
import app.core.Environment2;
import app.core.QueueProcessor;
import app.logging.LmbLogger;
import app.tasks.NotificationAlertTask;
import app.util.KnownRcsApps;

import notification.ListenerBridge;
import notification.NotificationInfo;
import notification.NotificationListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * NotificationSensor runs a NotificationListener. It registers callbacks between itself and the Notification Listener,
 * it processes notifications, it checks if notifications are of a certain type, it filters out notifications that
 * should not get alerts, and it manages showing alerts in certain cases for notifications.
 */
public class NotificationSensor extends Sensor {
    static public NotificationSensor instance;
    /**
     * frameworkPackages is not read by this class. ignoredPackages feeds isSafePackage.
     */
    public final List<String> frameworkPackages = Collections.singletonList(
            "android");
    public final List<String> ignoredPackages = Arrays.asList(
            "android",
            "com.android.systemui",
            "com.android.settings"
    );
    public final String whatsappPackage = "com.whatsapp";
    /**
     * Maps a package to its app label. A notification whose title equals that label is skipped by
     * hasChangedText.
     */
    public final HashMap<String, String> packageLabels = new LinkedHashMap<String, String>() {{
        put("com.instagram.android", "Instagram");
    }};
    /**
     * Keys are notification hashes or ids, and values are times. Entries older than 5000 ms are
     * pruned on each check.
     */
    public volatile ConcurrentHashMap<Integer, Long> recentNotificationTimes = new ConcurrentHashMap<>();
    public volatile ConcurrentHashMap<Integer, Long> recentFlaggedTimes = new ConcurrentHashMap<>();

    final public Environment2 settings;
    public final NotificationListenerImpl listener;
    public final LmbLogger logger;
    public final String logTag;
    public final NotificationQueue notificationQueue;
    public final KnownRcsApps contentFilter;

    public NotificationSensor(boolean requested) {
        super(requested, new String[]{"NOTIFICATION_ACCESS"});
        logger = LmbLogger.getInstance();
        logTag = logger.getTag(this);
        settings = Environment2.requireInstance();
        listener = new NotificationListenerImpl();
        AppContext context = AppContext.requireInstance();
        notificationQueue = new NotificationQueue(context);
        contentFilter = KnownRcsApps.getInstance();
    }

    public static synchronized NotificationSensor getInstance(boolean requested) {
        if (instance == null) {
            instance = new NotificationSensor(requested);
        }

        return instance;
    }

    /**
     * Tests bit 0x40 of the notification flags.
     */
    private boolean isOngoing(NotificationInfo sbn) {
        return 0 != (sbn.getFlags() & 0x40);
    }

    private boolean isRecentOngoing(NotificationInfo sbn) {
        boolean isFlagged = false;
        // Expiry is measured against this notification's creation time, not the wall clock.
        long current = sbn.getCreationTime();

        // Clear old records
        for (Iterator<Integer> iterator = recentFlaggedTimes.keySet().iterator(); iterator.hasNext(); ) {
            Integer id = iterator.next();
            Long time = recentFlaggedTimes.get(id);
            if (time == null) {
                continue;
            }

            long elapsedTime = current - time;
            if (elapsedTime > 5_000) {
                iterator.remove();
            }
        }
        // For user 1, a repeat of the same id within 5 s that has bit 0x40 is flagged. For
        // example, id 7 at t=1000 and again at t=4000 is flagged, but at t=7000 the first record
        // is already pruned. Other users clear the id.
        int id = sbn.getNotificationId();

        int userHandle = sbn.getUserId();

        if (1 == userHandle) {
            Long time = recentFlaggedTimes.get(id);
            recentFlaggedTimes.put(id, sbn.getCreationTime());

            if (time != null && isOngoing(sbn)) {
                isFlagged = true;
            }
        } else {
            recentFlaggedTimes.remove(id);

        }
        return isFlagged;
    }

    public void showAlert(@NonNull NotificationInfo sbn) {
        SmsBroadcastManager.publish(AlertFactory.fromNotification(sbn));
    }

    public boolean isSuspicious(@NonNull NotificationInfo sbn) {
        if (!sbn.isSmsApp()) {
            return false;
        }
        return contentFilter.isRcsMessage(sbn);
    }

    public final boolean isIgnoredPackage(String packageName) {
        if (packageName == null) {
            return false;
        }
        return ignoredPackages.contains(packageName);
    }

    /**
     * Requires the flags to equal 0x200 exactly, not just contain that bit.
     */
    public final boolean isWhatsAppSpecial(NotificationInfo sbn) {
        return whatsappPackage.equals(sbn.getPackageName()) && sbn.getFlags() == 0x200;
    }

    /**
     * Returns false when the title is just the app label. Otherwise it returns true only if the
     * notification has link keys.
     */
    public final boolean hasChangedText(@NonNull NotificationInfo sbn) {
        String packageName = sbn.getPackageName();
        String title = sbn.getTitle();
        if (title != null && title.equals(packageLabels.get(packageName))) {
            return false;
        }
        return !sbn.getLinkKeySet().isEmpty();
    }

    public final boolean isExcluded(NotificationInfo sbn) {
        return (isOngoing(sbn) || isWhatsAppSpecial(sbn));
    }

    public final boolean isSafePackage(@NonNull String packageName) {
        return settings.isCurrentPackage(packageName) || isIgnoredPackage(packageName);
    }

    /**
     * The order matters. isDuplicate and isRecentOngoing record state, so they run only for
     * notifications that passed the cheaper filters.
     */
    private void processNotification(@NonNull NotificationInfo sbn) {
        // Notifications for user 0 are never processed.
        if (sbn.getUserId() == 0) {
            return;
        }

        String packageName = sbn.getPackageName();
        if (packageName == null) {
            return;
        }
        if (isSafePackage(packageName)) {
            return;
        }

        if (isExcluded(sbn)) {
            return;
        }

        if (isDuplicate(sbn)) {
            return;
        }

        if (isRecentOngoing(sbn)) {
            return;
        }

        // Suspicious SMS-app notifications alert directly. Others are sent to a task only when
        // they carry links.
        if (isSuspicious(sbn)) {
            showAlert(sbn);
        } else if (hasChangedText(sbn)) {
            new NotificationAlertTask(sbn).execute();
        }
    }

    /**
     * Keyed by sbn.hashCode(). Only user 1 notifications are recorded, so other users are never
     * reported as duplicates.
     */
    private boolean isDuplicate(NotificationInfo sbn) {
        // Pruning uses the current wall clock, while stored values are creation times.
        long current = new Date().getTime();

        // Clear old records
        Iterator<Integer> iterator = this.recentNotificationTimes.keySet().iterator();
        while (iterator.hasNext()) {
            Integer id = iterator.next();
            Long time = this.recentNotificationTimes.get(id);
            if (time == null) {
                continue;
            }
            long elapsedTime = current - time;
            if (elapsedTime > 5_000) {
                iterator.remove();
            }
        }

        int userHandle = sbn.getUserId();
        long creationTime = sbn.getCreationTime();

        // Checked before the put, so the first sighting returns false and a repeat within 5 s
        // returns true.
        boolean containsRecord = recentNotificationTimes.containsKey(sbn.hashCode());
        if (1 == userHandle) {
            recentNotificationTimes.put(sbn.hashCode(), creationTime);
        }
        return containsRecord;
    }

    @Override
    public void onSessionStop(AppContext context) {
        // The listener is disabled first so callbacks arriving during removal are dropped before
        // the worker stops.
        logger.debug(logTag, "onDestroy");
        listener.disable();
        ListenerBridge.removeListener(this.listener);
        this.notificationQueue.stopWorker();
    }

    @Override
    public synchronized void onSessionStart(AppContext context) {
        NotificationListener nListener = listener;

        // The listener is added before it is enabled. Events are ignored until enable.
        ListenerBridge.addListener(nListener);
        listener.enable();
    }

    private void enqueue(NotificationInfo sbn) {
        this.notificationQueue.offer(sbn);
    }

    /**
     * Notifications are processed through this queue rather than in the listener callback.
     */
    public class NotificationQueue extends QueueProcessor<NotificationInfo> {

        public NotificationQueue(@NonNull AppContext context) {
            super(context, "ScamNotificationChecker", true, 200, 10);
        }

        @Override
        public void process(AppContext context, NotificationInfo item) {
            processNotification(item);
        }
    }

    public class NotificationListenerImpl implements NotificationListener {
        public boolean enabled = false;

        public void disable() {
            this.enabled = false;
        }

        public void enable() {
            this.enabled = true;
        }

        @Override
        public void onListenerDisconnected() {
            logger.debug(logTag, "Notification listener disconnected");
        }

        @Override
        public void onListenerConnected() {
            logger.debug(logTag, "Notification listener connected");
        }

        /**
         * Posted notifications are ignored until the session has enabled the listener.
         */
        @Override
        public void onNotificationPosted(NotificationInfo sbn) {
            if (enabled)
                enqueue(sbn);

        }

        /**
         * Removals go through the same processing as posts.
         */
        @Override
        public void onNotificationRemoved(NotificationInfo sbn) {
            if (enabled) {
                enqueue(sbn);
            }
        }

        /**
         * Reports whether the session has enabled this listener.
         */
        @Override
        public boolean isInitialized() {
            return enabled;
        }
    }
}
