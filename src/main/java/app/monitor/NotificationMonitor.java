/*
 * Watches posted and removed notifications and turns selected ones into monitoring snapshots: URLs
 * found in the text, keyword-matched credential prompts, quick removals, foreground-service posts,
 * overlay warnings and other system-package notifications. ListenerCallback receives
 * ListenerBridge callbacks and, while active, offers each notification to NotificationCheckQueue,
 * whose process step calls processNotification. That method runs the duplicate and repeat filters
 * and then picks which send methods apply; each send method builds one AppSnapshot and passes it
 * to dispatchEvent. onSessionEnd creates the callback and sets batteryPatterns and keywordStore,
 * so it has to run before notifications arrive. onSessionStart deactivates and unregisters the
 * callback and stops the queue worker.
 */
package app.monitor;

import android.app.Notification;
import android.util.Patterns;

import androidx.annotation.NonNull;

import app.cache.TimestampCache;
import app.context.AppContext;
import app.core.CaptureWarningPatterns;
import app.core.EntityExtractor;
import app.core.Environment2;
import app.core.QueueProcessor;
import app.core.TldMatcher;
import app.errors.ExceptionReporter;
import app.events2.AppSnapshot;
import app.events2.EventKey;
import app.events2.EventType;
import app.logging.LmbLogger;
import app.rules.DetectionRules;
import app.rules.PackageFilter;
import notification.ListenerBridge;
import notification.NotificationInfo;
import notification.NotificationListener;
import settings.filter.PermissionKeywords;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class NotificationMonitor extends BaseFeature {
    /**
     * Matched with matches(), so the whole title has to fit; group 1 captures the app label, so
     * "Foo is displaying over other apps" gives "Foo".
     */
    public static final List<Pattern> overlayPatterns = Collections.singletonList(Pattern.compile("(.*) is displaying over other apps"));

    /**
     * Set by onSessionEnd; it is null before that and again after onSessionStart.
     */
    public ListenerCallback listener;
    /**
     * Created once in the constructor and reused by every callback registered later.
     */
    public final NotificationCheckQueue checker;
    /**
     * Notifications from these packages go only to sendGlobalNotification.
     */
    public final List<String> systemPackages = Arrays.asList("android");
    /**
     * For these packages, sendLinkEvent leaves the title out of URL extraction.
     */
    public final List<String> instagramPackages = Collections.singletonList("com.instagram.android");

    /**
     * Maps a package to the title that makes sendLinkEvent skip the notification entirely:
     * com.instagram.android with the title "Instagram" yields no URL event.
     */
    public final HashMap<String, String> packageLabels = new LinkedHashMap<String, String>() {{
        put("com.instagram.android", "Instagram");
    }};

    /**
     * Assigned in onSessionEnd; isCredentialsMessage and sendKeywordEvent dereference it, so
     * processing relies on onSessionEnd having run first.
     */
    public PermissionKeywords keywordStore;

    public static NotificationMonitor instance;

    /**
     * Built in onSessionEnd from the app label; sendGlobalNotification drops titles that match it.
     */
    public List<Pattern> batteryPatterns;
    public final LmbLogger logFactory;
    public final ExceptionReporter exceptionReporter;
    public final Environment2 preferences;
    public final String logTag;

    /**
     * Keyed by NotificationInfo.hashCode; the value is the creation time stored when getUserId is
     * 1, and isDuplicate prunes entries that are more than 5000 ms old.
     */
    public final ConcurrentHashMap<Integer, Long> postedTimes = new ConcurrentHashMap<>();
    /**
     * Keyed by notification id for isRepeatedForeground; concurrent maps let the key-set iterators
     * remove entries during the walk.
     */
    public final ConcurrentHashMap<Integer, Long> quickRemoveTimes = new ConcurrentHashMap<>();

    public NotificationMonitor() {
        super(new HashSet<>(Arrays.asList(EventType.LMB_NOTIF_URL,
                EventType.LMB_NOTIF_CREDENTIALS_PROMPT,
                EventType.LMB_NOTIF_QUICK_REMOVE,
                EventType.LMB_NOTIF_FOREGROUND,
                EventType.LMB_NOTIF_OVERLAY,
                EventType.LMB_NOTIF_DOWNLOAD_COMPLETE,
                EventType.LMB_GLOBAL_NOTIFICATION)),
                new String[]{"NOTIFICATION_ACCESS"}
        );
        this.exceptionReporter = ExceptionReporter.getInstance();
        this.logFactory = LmbLogger.getInstance();
        this.logTag = this.logFactory.getTag(this);
        this.preferences = Environment2.requireInstance();
        this.checker = new NotificationCheckQueue(AppContext.requireInstance());
    }

    @NonNull
    public static synchronized NotificationMonitor getInstance() {
        if (instance == null) {
            instance = new NotificationMonitor();
        }

        return instance;
    }


    /**
     * Lets the listener callbacks only enqueue notifications; process hands each queued item to
     * the enclosing monitor's processNotification.
     */
    public class NotificationCheckQueue extends QueueProcessor<NotificationInfo> {

        public NotificationCheckQueue(@NonNull AppContext context) {
            super(context, "NotificationChecker", true, 200, 10);
        }

        @Override
        public void process(AppContext context, NotificationInfo data) {
            processNotification(data);
        }

    }

    /**
     * As an inner class, its callbacks use the enclosing monitor's logger and checkNotification;
     * active decides whether anything is queued.
     */
    public class ListenerCallback implements NotificationListener {

        public boolean active = false;

        public void setInactive() {
            this.active = false;
        }

        public void setActive() {
            this.active = true;
        }

        @Override
        public void onListenerDisconnected() {
            logFactory.debug(logTag, "Notification listener disconnected");
        }

        @Override
        public void onListenerConnected() {
            logFactory.debug(logTag, "Notification listener connected");
        }

        @Override
        public void onNotificationPosted(NotificationInfo info) {
            logFactory.verbose(logTag, "onNotificationPosted");
            // Posted events are dropped while the callback is inactive, so nothing is queued
            // before onSessionEnd (creation) or after onSessionStart (teardown).
            if (!this.active) {
                return;
            }

            checkNotification(info);
        }

        @Override
        public void onNotificationRemoved(NotificationInfo info) {
            logFactory.verbose(logTag, "onNotificationRemoved");
            // The dismissal time is recorded before the active check, so removals are tracked
            // even while inactive (events read it as the time since the notification was
            // dismissed).
            TimestampCache.getInstance().record(info);
            if (!this.active) {
                return;
            }

            checkNotification(info);
        }

        @Override
        public boolean isInitialized() {
            return this.active;
        }
    }


    @Override
    public synchronized void onSessionEnd(AppContext context) {
        this.logFactory.debug(logTag, "onServiceCreate");
        // Rebuilt on each creation because it depends on getAppLabel; the label text goes into the
        // regex as is, so a label X gives the pattern "X is using battery".
        this.batteryPatterns = Collections.singletonList(Pattern.compile(this.preferences.getAppLabel() + " is using battery"));
        // Each creation (onSessionEnd) registers a new callback and teardown (onSessionStart)
        // unregisters it, so only one is expected to be registered at a time.
        ListenerBridge.addListener(this.listener = new ListenerCallback());
        this.listener.setActive();
        this.keywordStore = PermissionKeywords.getInstance(context);

    }

    @Override
    public void onSessionStart(AppContext context) {
        this.logFactory.debug(logTag, "onDestroy");

        // Deactivating before removeListener makes any callback still delivered during the removal
        // return early instead of queueing.
        if (this.listener != null) {
            this.listener.setInactive();
            ListenerBridge.removeListener(listener);
            this.listener = null;
        }

        this.checker.stopWorker();
    }

    /**
     * Any Exception from offer goes to the exception reporter, so a queue failure does not
     * propagate into the listener callback.
     */
    private void checkNotification(NotificationInfo ni) {
        try {
            this.checker.offer(ni);
        } catch (Exception ex) {
            this.exceptionReporter.handleException(ex);
        }
    }

    private void processNotification(NotificationInfo ni) {
        String originPkg = ni.getPackageName();

        // Both filters update their own maps; because of ||, isRepeatedForeground is not called,
        // and quickRemoveTimes is not updated, when isDuplicate is true.
        if (isDuplicate(ni) || isRepeatedForeground(ni)) {
            return;
        }

        // System-package notifications feed only the global and overlay path and skip every check
        // below.
        if (isSystemPackage(originPkg)) {
            if (this.isActive()) {
                sendGlobalNotification(ni);
            }
            return;
        }

        // Only untrusted senders get foreground and keyword events; the download-complete and URL
        // steps below run regardless of trust.
        boolean trusted = PackageFilter.isTrustedPackage(originPkg);
        if (!trusted) {
            if (isForegroundService(ni)) {
                if (this.isActive()) {
                    sendForegroundEvent(ni);
                }
            }
        }

        if (isCredentialsMessage(ni)) {
            sendDownloadComplete(ni);
        }

        if (ni.getText() == null) {
            return;
        }

        if (this.preferences.isCurrentPackage(originPkg)) {
            return;
        }

        // Link extraction runs only when getUserId() is 1; other values reach just the keyword
        // step.
        if (1 == ni.getUserId()) {
            sendLinkEvent(ni);
        }

        if (!trusted && this.isActive()) {
            sendKeywordEvent(ni);
        }
    }

    public final void sendKeywordEvent(NotificationInfo ni) {
        String tmp = ni.getText();
        if (tmp == null || tmp.length() == 0) {
            return;
        }

        // Splitting on runs of non-word characters and collecting into a set turns "Enter your
        // PIN: now, now" into {enter, your, pin, now}, so keywords are matched as whole lowercase
        // words.
        String[] tmp2 = tmp.toLowerCase().split("\\W+");
        Set<String> tmp3 = new HashSet<>(Arrays.asList(tmp2));
        List<String> keywords = this.keywordStore.matchSetKeywords(tmp3);

        if (keywords.size() > 0) {
            sendCredentialsPrompt(ni, keywords);
        }
    }

    // Tracks posts by hash for 5 seconds; a removal shortly after the post is reported as a quick remove.
    public final boolean isDuplicate(NotificationInfo ni) {
        // Pruning compares the current wall-clock time with each stored creation time and drops
        // entries that are more than 5000 ms apart.
        Date tmp = new Date();
        long ms = tmp.getTime();

        for (Iterator<Integer> iterator = postedTimes.keySet().iterator(); iterator.hasNext(); ) {
            Integer key = iterator.next();
            Long val = postedTimes.get(key);
            if (val != null) {
                long ms2 = ms - val;
                if (ms2 > 5000) {
                    iterator.remove();
                }
            }
        }

        int action = ni.getUserId();
        long time = ni.getCreationTime();
        boolean duplicate = this.postedTimes.containsKey(ni.hashCode());

        // A value of 1 records or refreshes the entry; a value of 0 on a tracked hash measures the
        // gap. Example: stored 1000 and creation 1060 give 60, which is below 100, so a quick
        // remove carrying 60 is sent. The result says whether the hash was tracked before this
        // call.
        if (1 == action) {
            this.postedTimes.put(ni.hashCode(), time);
        } else if (0 == action && duplicate && this.isActive()) {
            long time2 = this.postedTimes.get(ni.hashCode());
            time2 = time - time2;

            if (time2 < 100) {
                sendQuickRemove(ni, time2);
            }

            return duplicate;
        }

        return duplicate;
    }

    public final void sendLinkEvent(NotificationInfo notificationEvent) {
        String pkgName = notificationEvent.getPackageName();
        String title = notificationEvent.getTitle();

        if (this.packageLabels.containsKey(pkgName) && this.packageLabels.get(pkgName).equals(title)) {
            return;
        }

        TldMatcher tmp = TldMatcher.getInstance();
        // Each text field is scanned separately and merged into one set, so a URL repeated across
        // text, sub text, ticker and big text is reported once.
        Set<String> urls = EntityExtractor.extractAll(Patterns.WEB_URL, Patterns.IP_ADDRESS, tmp, notificationEvent.getText());
        urls.addAll(EntityExtractor.extractAll(Patterns.WEB_URL, Patterns.IP_ADDRESS, tmp, notificationEvent.getSubText()));
        urls.addAll(EntityExtractor.extractAll(Patterns.WEB_URL, Patterns.IP_ADDRESS, tmp, notificationEvent.getTickerText()));
        urls.addAll(EntityExtractor.extractAll(Patterns.WEB_URL, Patterns.IP_ADDRESS, tmp, notificationEvent.getBigText()));

        if (!this.instagramPackages.contains(pkgName)) {
            urls.addAll(EntityExtractor.extractAll(Patterns.WEB_URL, Patterns.IP_ADDRESS, tmp, title));
        }

        // Nothing is sent when no URL was found or the monitor is inactive; the set is copied into
        // the JSONArray in its iteration order.
        if (urls.size() > 0 && this.isActive()) {
            JSONArray array = new JSONArray();

            for (String url : urls) {
                array.put(url);
            }

            this.sendUrls(notificationEvent, array);
        }
    }

    public final void sendDownloadComplete(NotificationInfo event) {
        AppSnapshot appEvent = new AppSnapshot(EventType.LMB_NOTIF_DOWNLOAD_COMPLETE, event.getPackageName());
        appEvent.putValue(EventKey.STRING_TITLE, event.getTitle());
        this.dispatchEvent(appEvent);
    }

    public final void sendForegroundEvent(NotificationInfo event) {
        int action = event.getUserId();
        AppSnapshot appEvent = new AppSnapshot(EventType.LMB_NOTIF_FOREGROUND, event.getPackageName());
        appEvent.putValue(EventKey.INTEGER_ACTION, action);
        appEvent.putValue(EventKey.INTEGER_FLAGS, event.getFlags());
        this.dispatchEvent(appEvent);
    }

    /**
     * Sends counts, lengths and checksums of the title and text rather than the text itself; a
     * null title or text gives length 0 and whatever countWords and checksum return for null.
     */
    public final void sendCredentialsPrompt(@NonNull NotificationInfo event, @NonNull List<String> keywords) {
        int action = event.getUserId();
        String title = event.getTitle();
        int count1 = EntityExtractor.countWords(title);
        int count2 = title != null ? title.length() : 0;
        long crc32Title = EntityExtractor.checksum(title);
        String text = event.getText();
        int count3 = EntityExtractor.countWords(text);
        int count4 = text != null ? text.length() : 0;
        long crc32Text = EntityExtractor.checksum(text);
        JSONArray jsonKeywords = null;

        // sendKeywordEvent calls this only with a non-empty list; an empty list would leave
        // ARRAY_KEYWORDS null.
        if (keywords.size() > 0) {
            jsonKeywords = new JSONArray(keywords);
        }

        AppSnapshot appEvent = new AppSnapshot(EventType.LMB_NOTIF_CREDENTIALS_PROMPT, event.getPackageName());
        appEvent.putValue(EventKey.INTEGER_ACTION, action);
        appEvent.putValue(EventKey.INTEGER_TITLE_WORD_COUNT, count1);
        appEvent.putValue(EventKey.INTEGER_TITLE_LENGTH, count2);
        appEvent.putValue(EventKey.LONG_TITLE_CRC, crc32Title);
        appEvent.putValue(EventKey.INTEGER_TEXT_WORD_COUNT, count3);
        appEvent.putValue(EventKey.INTEGER_TEXT_LENGTH, count4);
        appEvent.putValue(EventKey.LONG_TEXT_CRC, crc32Text);
        appEvent.putValue(EventKey.ARRAY_KEYWORDS, jsonKeywords);
        appEvent.putValue(EventKey.INTEGER_FLAGS, event.getFlags());
        this.dispatchEvent(appEvent);
    }

    /**
     * timeDiff is the post-to-removal gap measured in isDuplicate, which sends only values below
     * 100.
     */
    public final void sendQuickRemove(NotificationInfo ni, long timeDiff) {
        String title = ni.getTitle();
        int count1 = EntityExtractor.countWords(title);
        int count2 = title != null ? title.length() : 0;
        long crc32Title = EntityExtractor.checksum(title);
        String text = ni.getText();
        int count3 = EntityExtractor.countWords(text);
        int count4 = text != null ? text.length() : 0;
        long crc32Text = EntityExtractor.checksum(text);
        AppSnapshot appEvent = new AppSnapshot(EventType.LMB_NOTIF_QUICK_REMOVE,
                ni.getPackageName());

        appEvent.putValue(EventKey.LONG_TIME, timeDiff);
        appEvent.putValue(EventKey.INTEGER_TITLE_WORD_COUNT, count1);
        appEvent.putValue(EventKey.INTEGER_TITLE_LENGTH, count2);
        appEvent.putValue(EventKey.LONG_TITLE_CRC, crc32Title);
        appEvent.putValue(EventKey.INTEGER_TEXT_WORD_COUNT, count3);
        appEvent.putValue(EventKey.INTEGER_TEXT_LENGTH, count4);
        appEvent.putValue(EventKey.LONG_TEXT_CRC, crc32Text);
        appEvent.putValue(EventKey.INTEGER_FLAGS, ni.getFlags());
        this.dispatchEvent(appEvent);
    }

    public final void sendUrls(NotificationInfo event, JSONArray urls) {
        int action = event.getUserId();
        String title = event.getTitle();
        int count1 = EntityExtractor.countWords(title);
        int count2 = title != null ? title.length() : 0;
        long crc32Title = EntityExtractor.checksum(title);
        String text = event.getText();
        int count3 = EntityExtractor.countWords(text);
        int count4 = text != null ? text.length() : 0;
        long crc32Text = EntityExtractor.checksum(text);
        String pkgName = event.getPackageName();
        // The event also records whether the sender is the default SMS app, as reported by
        // DefaultSmsSensor.
        DefaultSmsSensor helper = DefaultSmsSensor.getInstance();
        AppSnapshot appEvent = new AppSnapshot(EventType.LMB_NOTIF_URL, pkgName);

        appEvent.putValue(EventKey.BOOLEAN_IS_DEFAULT_SMS_APP, helper.isDefaultSms(pkgName));
        appEvent.putValue(EventKey.INTEGER_ACTION, action);
        appEvent.putValue(EventKey.INTEGER_TITLE_WORD_COUNT, count1);
        appEvent.putValue(EventKey.INTEGER_TITLE_LENGTH, count2);
        appEvent.putValue(EventKey.LONG_TITLE_CRC, crc32Title);
        appEvent.putValue(EventKey.INTEGER_TEXT_WORD_COUNT, count3);
        appEvent.putValue(EventKey.INTEGER_TEXT_LENGTH, count4);
        appEvent.putValue(EventKey.LONG_TEXT_CRC, crc32Text);
        appEvent.putValue(EventKey.ARRAY_URLS, urls);
        appEvent.putValue(EventKey.INTEGER_FLAGS, event.getFlags());
        this.dispatchEvent(appEvent);
    }

    public final void sendGlobalNotification(NotificationInfo ni) {
        String title = ni.getTitle();
        int action = ni.getUserId();

        if (title != null) {
            // Titles that match the app's own battery notice are dropped with no event;
            // batteryPatterns is set only in onSessionEnd, so this loop needs that to have run.
            for (Pattern pattern : this.batteryPatterns) {
                Matcher matcher = pattern.matcher(title);

                if (matcher.matches()) {
                    return;
                }
            }

            for (Pattern pattern : overlayPatterns) {
                Matcher matcher = pattern.matcher(title);

                if (matcher.matches()) {
                    // Overlay warnings name the app only by label, so the label is normalized and
                    // mapped to candidate packages; the event carries a null package name and no
                    // title or text.
                    String appLabel = matcher.group(1);

                    if (appLabel != null) {
                        appLabel = CaptureWarningPatterns.normalize(appLabel);
                    }

                    PackageEventMonitor packageEventMonitor = PackageEventMonitor.getInstance();
                    JSONArray possiblePackages = packageEventMonitor.getPackagesAsJson(appLabel);
                    AppSnapshot appEvent = new AppSnapshot(EventType.LMB_NOTIF_OVERLAY, null);
                    appEvent.putValue(EventKey.STRING_LABEL, appLabel);
                    appEvent.putValue(EventKey.ARRAY_POSSIBLE_PACKAGE_NAMES, possiblePackages);
                    appEvent.putValue(EventKey.INTEGER_ACTION, action);
                    this.dispatchEvent(appEvent);
                    return;
                }
            }
        }

        // Every other system-package notification, including one with a null title, becomes a
        // global event that carries the title and text.
        AppSnapshot appEvent = new AppSnapshot(EventType.LMB_GLOBAL_NOTIFICATION, ni.getPackageName());
        appEvent.putValue(EventKey.INTEGER_ACTION, action);
        appEvent.putValue(EventKey.STRING_TITLE, title);
        appEvent.putValue(EventKey.STRING_TEXT, ni.getText());
        appEvent.putValue(EventKey.INTEGER_FLAGS, ni.getFlags());
        this.dispatchEvent(appEvent);
    }

    /**
     * True only when the normalized text starts with a service keyword and the sender is listed in
     * DetectionRules.BROWSER_PACKAGES.
     */
    public final boolean isCredentialsMessage(NotificationInfo ni) {
        String text = ni.getText();
        String originPackage = ni.getPackageName();

        if (text == null) {
            return false;
        }

        text = CaptureWarningPatterns.normalize(text);
        List<String> terms = this.keywordStore.getServiceKeywords();

        for (String term : terms) {
            if (text.startsWith(term) && DetectionRules.BROWSER_PACKAGES.contains(originPackage)) {
                return true;
            }
        }

        return false;
    }

    public final boolean isForegroundService(NotificationInfo ni) {
        // Tests the standard Android foreground-service bit in the notification flags.
        return (ni.getFlags() & Notification.FLAG_FOREGROUND_SERVICE) != 0;
    }

    // True when a foreground-service notification with the same id is posted again within 5 seconds.
    public final boolean isRepeatedForeground(NotificationInfo ni) {
        // Unlike isDuplicate, pruning here measures age against this notification's creation time
        // rather than the current clock.
        long time = ni.getCreationTime();
        long ms;

        for (Iterator<Integer> iterator = quickRemoveTimes.keySet().iterator(); iterator.hasNext(); ) {
            Integer key = iterator.next();
            Long val = quickRemoveTimes.get(key);

            if (val != null) {
                ms = time - val;

                if (ms > 5000) {
                    iterator.remove();
                }
            }
        }

        int id = ni.getNotificationId();
        int action = ni.getUserId();

        // Example: id 7 posted at 10000 and again at 12000 with the foreground flag returns true;
        // if the second post comes at 16000, the old entry is pruned first and the result is
        // false. Any value other than 1 forgets the id.
        if (1 == action) {
            Long time2 = this.quickRemoveTimes.get(id);
            this.quickRemoveTimes.put(id, ni.getCreationTime());

            if (time2 != null) {
                return (ni.getFlags() & Notification.FLAG_FOREGROUND_SERVICE) != 0;
            }
        } else {
            this.quickRemoveTimes.remove(id);
        }

        return false;
    }

    public final boolean isSystemPackage(String pkgName) {
        // Exact string match against systemPackages, so only "android" itself qualifies.
        return this.systemPackages.contains(pkgName);
    }
}
