package notification;

import android.app.Notification;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.util.Patterns;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.core.EntityExtractor;
import app.core.Environment2;
import app.core.TldMatcher;
import app.errors.ExceptionReporter;
import app.logging.LmbLogger;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Snapshot of one posted notification's text fields, with URL flags that are extracted lazily.
 * Equality covers the id, flags, post time, package and texts, but not uuid, userId, channel or
 * actions.
 */
public class NotificationInfo {

    public static final LmbLogger logger = LmbLogger.getInstance();
    public static final String TAG = logger.getTag(NotificationInfo.class);
    public final long postTime;
    public final int notificationId;
    public final String packageName;
    public final int flags;
    /**
     * Plain text
     */
    public final String text;

    public final String title;
    /**
     * Plain text
     */
    public final String bigText;
    /**
     * Plain text
     */
    public final String tickerText;
    /**
     * Plain text
     */
    public final String subText;
    public final long creationTime;
    public final boolean smsApp;
    /**
     * Maps each extracted URL to the OR of the NotificationField flags of every field it appeared
     * in.
     */
    public final Map<String, Integer> linkFlags;
    public final String channelId;

    public static final List<String> ignoredPackages = Collections.singletonList("com.instagram.android");
    public final UUID uuid;
    /**
     * Set once the link flags have been collected; read and written only inside the synchronized
     * collectLinkFlags.
     */
    public boolean textsCollected = false;

    public final int userId;

    public Notification.Action[] actions;

    public NotificationInfo(int userId, int notificationId, String packageName, String title,
                            String text, String bigText, String subText, String tickerText,
                            int flags, long postTime, Notification.Action[] actions, String channelId) {
        this.postTime = postTime;
        // A new random id for every instance, so two equal notifications still carry different
        // uuids.
        this.uuid = UUID.randomUUID();
        this.userId = userId;
        this.notificationId = notificationId;
        this.packageName = packageName;
        this.flags = flags;
        this.title = title;
        this.subText = subText;
        this.tickerText = tickerText;
        this.bigText = bigText;
        // Wall-clock time of construction, unlike postTime, which is the notification's own "when"
        // value.
        this.creationTime = new Date().getTime();
        // Fixed at construction against whatever the default SMS app is at that moment.
        this.smsApp = isDefaultSmsPackage(packageName);
        this.linkFlags = new HashMap<>();
        this.channelId = channelId;
        this.actions = actions;

        // With null text, text stays null and bigText is never substituted for it.
        if (text == null) {
            this.text = null;
            return;
        }

        // Only texts of 50 or more characters lose a trailing "..." or "…", so a truncated preview
        // can match the start of bigText. A 60-char text ending in "..." becomes 57 chars.
        if (text.length() >= 50) {
            if (text.endsWith("...")) {
                text = text.substring(0, text.length() - 3);
            } else if (text.endsWith("…")) {
                text = text.substring(0, text.length() - 1);
            }
        }

        // When bigText begins with the trimmed text, the full bigText is kept as text. An empty
        // text always matches a non-null bigText.
        if (bigText != null && bigText.startsWith(text)) {
            this.text = bigText;
        } else {
            this.text = text;
        }
    }

    /**
     * Returns null for a null notification or sbn, for group summaries, and for notifications
     * posted by the current package.
     */
    public static NotificationInfo fromStatusBarNotification(StatusBarNotification sbn, int userId) {
        if (sbn == null) {
            return null;
        }

        Notification notification = sbn.getNotification();
        if (notification == null) {
            return null;
        }

        // Group summary notifications are skipped.
        if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
            return null;
        }

        String packageName = sbn.getPackageName();

        if (Environment2.requireInstance().isCurrentPackage(packageName)) {
            return null;
        }

        int notificationId = sbn.getId();

        Bundle extras = notification.extras;

        String title = getBundleString(extras, Notification.EXTRA_TITLE);
        String subText = getBundleString(extras, Notification.EXTRA_SUB_TEXT);
        String text = getBundleString(extras, Notification.EXTRA_TEXT);
        String bigText = getBundleString(extras, Notification.EXTRA_BIG_TEXT);
        CharSequence tickerSeq = notification.tickerText;
        String tickerText = (tickerSeq != null)? tickerSeq.toString() : null;
        int flags = notification.flags;

        long postTime = notification.when;
        Notification.Action[] actions = notification.actions;
        String channel = null;

        // Channel ids exist only from API 26; on older devices the channel stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channel = notification.getChannelId();
        }

        return new NotificationInfo(userId, notificationId, packageName,
            title, text, bigText, subText, tickerText, flags, postTime, actions, channel);
    }

    /**
     * Reads a text extra as a String, falling back to SpannableString. A missing key gives null.
     * An ApplicationInfo value gives null silently; any other type is reported and also gives
     * null.
     */
    public static String getBundleString(Bundle bundle, String key) {
        try {
            return (String) bundle.get(key);
        } catch (ClassCastException exception1) {
            try {
                SpannableString string = (SpannableString) bundle.get(key);
                return (string != null) ? string.toString() : null;
            } catch (ClassCastException exception2) {
                // An ApplicationInfo value is ignored; any other unexpected type is reported.
                try {
                    ApplicationInfo unused = (ApplicationInfo) bundle.get(key);
                } catch (ClassCastException exception) {
                    String fmt = "%s (key: \"%s\")";
                    String msg = String.format(Locale.UK, fmt, exception.getMessage(), key);
                    ExceptionReporter.getInstance().handleException(new ClassCastException(msg));
                }
                return null;
            }
        }
    }

    /**
     * ORs this field's bit into the mask of each URL found in it. A URL found in both TITLE (1)
     * and TEXT (2) ends with mask 3.
     */
    public final void addLinkFlags(@NonNull TldMatcher tldMatcher, @NonNull NotificationField field) {
        String fieldText = getFieldText(field);
        if (fieldText == null)
            return;

        for (String link : extractUrls(tldMatcher, fieldText)) {
            Integer flags = linkFlags.get(link);
            if (flags == null) {
                flags = 0;
            }
            linkFlags.put(link, flags | field.flag);
        }
    }

    public Notification.Action[] getActions() {
        return actions;
    }

    public String getBigText() {
        return bigText;
    }

    public String getChannelId() {
        return channelId;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public int getFlags() {
        return flags;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSubText() {
        return subText;
    }

    public String getText() {
        return text;
    }

    public String getFieldText(@NonNull NotificationField field) {
        switch (field) {
            case TITLE:
                return getTitle();
            case TEXT:
                return getText();
            case SUB_TEXT:
                return getSubText();
            case TICKER_TEXT:
                return getTickerText();
            case BIG_TEXT:
                return getBigText();
            default:
                return null;
        }
    }

    public String getTickerText() {
        return tickerText;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Extracts links only on the first call; later calls return the same live map. The title is
     * scanned only when the package is not ignored and is not the default SMS app.
     */
    @NonNull
    public final synchronized Map<String, Integer> collectLinkFlags() {

        if (textsCollected) {
            return linkFlags;
        }

        TldMatcher tldMatcher = TldMatcher.getInstance();

        addLinkFlags(tldMatcher, NotificationField.TEXT);
        addLinkFlags(tldMatcher, NotificationField.SUB_TEXT);
        addLinkFlags(tldMatcher, NotificationField.TICKER_TEXT);
        addLinkFlags(tldMatcher, NotificationField.BIG_TEXT);

        if (!ignoredPackages.contains(getPackageName())) {
            if (!smsApp) {
                addLinkFlags(tldMatcher, NotificationField.TITLE);
            }
        }

        textsCollected = true;
        return linkFlags;
    }

    @NonNull
    public Set<String> getLinkKeySet() {
        // Returns a copy, so callers cannot change the collected map.
        return new HashSet<>(collectLinkFlags().keySet());
    }

    public final Set<String> extractUrls(@NonNull TldMatcher tldMatcher, String input) {
        return EntityExtractor.extractAll(Patterns.WEB_URL, Patterns.IP_ADDRESS, tldMatcher, input);
    }

    @NonNull
    public Map<String, Integer> getLinkFlagsCopy() {
        // Returns a copy, so callers cannot change the collected map.
        return new HashMap<>(collectLinkFlags());
    }

    @NonNull
    @Override
    public String toString() {
        return "";
    }

    @NonNull
    public UUID getUuid() {
        return uuid;
    }

    public final boolean isDefaultSmsPackage(@NonNull String pkgName) {
        return pkgName.equals(Telephony.Sms.getDefaultSmsPackage(AppContext.requireInstance()));
    }

    public boolean isSmsApp() {
        return smsApp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        NotificationInfo that = (NotificationInfo) o;
        return notificationId == that.notificationId && flags == that.flags && postTime == that.postTime && Objects.equals(packageName, that.packageName) && Objects.equals(title, that.title) && Objects.equals(text, that.text) && Objects.equals(bigText, that.bigText) && Objects.equals(tickerText, that.tickerText) && Objects.equals(subText, that.subText);
    }

    @Override
    public int hashCode() {
        // FLAG_ONLY_ALERT_ONCE is masked out, so instances that differ only in that bit get the
        // same hash.
        int flags1 = (flags & ~Notification.FLAG_ONLY_ALERT_ONCE);

        return Objects.hash(packageName, title, text, bigText, tickerText, subText, notificationId, flags1, postTime);
    }

    public int getUserId() {
        return userId;
    }
}
