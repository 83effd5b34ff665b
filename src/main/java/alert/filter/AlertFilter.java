/*
 * Decides whether an accessibility event becomes a behavioral alert. createAlert drops the event
 * if it is marked ignored, if behavioral detection is off, or if its name is whitelisted.
 * Otherwise it builds a BxAlert and passes it through the throttle. The throttle keeps one
 * ShowHistory per alert name, mapping each category to the last recorded value, so a repeat of the
 * same name and category inside the window returns null.
 */
package alert.filter;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.lantavia.lambada.service.LambadaObserverLogic;

import app.whitelist.Whitelist;
import app.context.AppContext;
import app.logging.LmbLogger;
import accessibility.AccessibilityData;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class AlertFilter {
    public final LmbLogger logger;
    public final String logTag;
    public final AppContext context;

    /**
     * Single shared instance, created lazily by getInstance; later calls ignore their context
     * argument.
     */
    public static AlertFilter instance;

    /**
     * Keyed by alert name, with categories tracked separately inside each entry, so different
     * names never throttle each other.
     */
    public final ConcurrentHashMap<String, ShowHistory> entries;

    public AlertFilter(@NonNull final AppContext context) {
        this.entries = new ConcurrentHashMap<>();

        Objects.requireNonNull(context);
        this.logger = LmbLogger.getInstance();
        this.logTag = this.logger.getTag(this);

        this.context = context;
    }

    public synchronized static AlertFilter getInstance(@NonNull final AppContext context) {
        if (AlertFilter.instance == null) {
            AlertFilter.instance = new AlertFilter(context);
        }

        return AlertFilter.instance;
    }

    public BxAlert createAlert(@NonNull final AccessibilityData accData) {
        if (accData.isIgnored()) {
            return null;
        }

        final LambadaObserverLogic observerLogic = LambadaObserverLogic.getInstance(this.context);
        if (!observerLogic.isBehavioralEnabled()) {
            return null;
        }

        final Whitelist whitelist = Whitelist.getInstance(this.context);
        if (whitelist.isWhitelisted(accData.getName())) {
            return null;
        }

        final BxAlert alert = new BxAlert(accData);

        if (this.isThrottled(alert)) {
            return null;
        }

        return alert;
    }

    /**
     * Returns true when this name and category were recorded inside the window. A first sighting
     * creates the history, records the alert and is never throttled.
     */
    public final boolean isThrottled(@NonNull final BxAlert alert) {
        final String alertName = alert.getName();
        ShowHistory history =  this.entries.get(alertName);
        if (history == null) {
            history = new ShowHistory();
            this.entries.put(alertName, history);
        }

        return history.isRecentlyShown(alert);
    }

    public static final class ShowHistory {
        public final ConcurrentHashMap<Integer, Long> showTimes;

        public ShowHistory() {
            this.showTimes = new ConcurrentHashMap<>();
        }

        public boolean isRecentlyShown(@NonNull final BxAlert alert) {
            final Long lastShown = showTimes.get(alert.getCategory());
            if (lastShown == null) {
                showTimes.put(alert.getCategory(), alert.getEnd());

                return false;
            }

            // One day for category 0, one minute otherwise.
            final long offset = alert.getCategory() == 0
                    ? 86400000L
                    : 60000L;
            final long elapsed = SystemClock.elapsedRealtime();
            // Example for category 1: a stored value of 1000 and an elapsed realtime of 30000
            // differ by 29000, which is under 60000, so the alert is suppressed and the stored
            // value stays unchanged.
            if (elapsed - lastShown < offset) {
                return true;
            }

            this.showTimes.put(alert.getCategory(), alert.getEnd());

            return false;
        }
    }
}
