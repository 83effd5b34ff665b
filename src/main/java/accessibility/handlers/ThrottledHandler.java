package accessibility.handlers;

import android.accessibilityservice.AccessibilityService;

import androidx.annotation.NonNull;

import app.accessibility.EventSnapshot;
import app.context.AppContext;
import app.events2.EventType;
import app.screen.ForegroundTracker;

/**
 * Base of the accessibility detection rules. Each handler reports one event type; it runs only
 * while ready (its type is active in the configuration) and for the packages it accepts.
 * A throttled handler reports the same package at most once per {@link #THROTTLE_MS}.
 */
public abstract class ThrottledHandler {
    public static final long THROTTLE_MS = 1000L;

    @NonNull
    public final AppContext context;
    @NonNull
    public final EventType key;
    /** The handler needs the window's root node, fetched from the service when the event has none. */
    public final boolean needsRootNode;
    public final boolean throttled;
    public volatile boolean ready = false;
    public String lastPackage = null;
    public long lastReportTime = 0L;

    public ThrottledHandler(@NonNull AppContext context, @NonNull EventType key) {
        this(context, key, false, true);
    }

    public ThrottledHandler(@NonNull AppContext context, @NonNull EventType key,
                            boolean needsRootNode, boolean throttled) {
        this.context = context;
        this.key = key;
        this.needsRootNode = needsRootNode;
        this.throttled = throttled;
    }

    @NonNull
    public abstract HandleResult process(@NonNull ForegroundTracker tracker,
                                         @NonNull AccessibilityService service,
                                         @NonNull EventSnapshot event);

    /** Whether events of this package are handled; all packages by default. */
    public boolean accepts(@NonNull String packageName) {
        return true;
    }

    @NonNull
    public EventType getKey() {
        return key;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean needsRootNode() {
        return needsRootNode;
    }

    /** Resets the per-handler state. */
    public synchronized void initFlags() {
        lastPackage = null;
        lastReportTime = 0L;
    }

    /**
     * True when the event may be reported; a throttled handler drops a second event of the same
     * package within {@link #THROTTLE_MS} (elapsed real time of the events).
     */
    public synchronized boolean shouldReport(@NonNull HandlerEvent event) {
        if (throttled && event.getPackageName() != null
                && event.getPackageName().equals(lastPackage)
                && event.getRealTime() - lastReportTime < THROTTLE_MS) {
            return false;
        }
        lastPackage = event.getPackageName();
        lastReportTime = event.getRealTime();
        return true;
    }
}
