package app.monitor;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;

import androidx.annotation.NonNull;

import app.cyvaro.CyvaRoConfig;
import app.events2.AppSnapshot;
import app.events2.EventKey;
import app.events2.EventType;
import app.context.AppContext;
import app.scan.packages.SessionToken;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import vd.ScreenListener;
import vd.ScreenState;
import vd.ScreenStateMonitor;

/**
 * Turns usage events of known remote packages and class names into session start and end events.
 * sessions maps a class name to its latest SessionToken, kept after the session ends.
 */
public class UsageStatsMonitor extends BaseFeature implements ScreenListener {
    public static UsageStatsMonitor instance;
    public final UsageStatsManager usageStatsManager;
    public final HashMap<String, SessionToken> sessions;
    private final HashMap<String, Long> sessionEnds = new HashMap<>();
    public final CyvaRoConfig eventHelper;
    public final AppContext context;
    public Set<String> packageNames;
    public Set<String> classNames;
    public boolean screenReset = false;

    public UsageStatsMonitor(AppContext context) {
        super(new HashSet<>(Arrays.asList(EventType.LMB_APP_REMOTE_SESSION_START, EventType.LMB_APP_REMOTE_SESSION_END)), new String[]{"PACKAGE_USAGE_STATS"});

        this.context = context;
        eventHelper = CyvaRoConfig.getInstance(context);
        usageStatsManager = context.getUsageStatsManager();
        sessions = new HashMap<>();
    }

    /**
     * Retrieves an existing instance of the class or, if none
     * exists, it creates a new one and returns it to the caller.
     * The single instances is created in a thread safe manner in case
     * the instance does not already exist
     *
     * @return the {@link UsageStatsMonitor} singleton instance
     */
    public synchronized static UsageStatsMonitor getInstance(AppContext context) {
        if (instance == null) {
            instance = new UsageStatsMonitor(context);
        }

        return instance;
    }

    /**
     * While the screen is not on, only one query runs until onScreenState sees the screen on and
     * unlocked and clears screenReset.
     */
    @Override
    public synchronized void disableRecreate() {
        // while the screen is not on, query only once until it is unlocked again
        if (!ScreenStateMonitor.getInstance(context).isScreenOn()) {
            if (screenReset) {
                return;
            }

            screenReset = true;
        }

        // Both sets are refreshed on every call and read by queryRecentEvents. The query runs at
        // most once, when any known remote package is running.
        packageNames = eventHelper.getKnownRemoteApps();
        classNames = eventHelper.getKnownRemoteClassNames();

        for (String packageName: packageNames) {
            if (PackageEventMonitor.getInstance().isPackageRunning(packageName)) {
                queryRecentEvents();
                break;
            }
        }
    }

    public final AppSnapshot buildSessionEnd(UsageEvents.Event event) {
        AppSnapshot snapshot = new AppSnapshot(EventType.LMB_APP_REMOTE_SESSION_END, event.getPackageName());
        // An end event with no recorded start still gets a session id: a fresh random one.
        SessionToken session = sessions.get(event.getClassName());
        // The token stays so a repeated start is recognised. An end with the same timestamp as the
        // last one for this class name was already reported.
        Long lastEnd = sessionEnds.put(event.getClassName(), event.getTimeStamp());
        if (lastEnd != null && lastEnd == event.getTimeStamp()) {
            return null;
        }
        UUID sessionUuid = session != null ? session.getSessionId() : UUID.randomUUID();
        snapshot.putValue(EventKey.STRING_REMOTE_SESSION_ID, sessionUuid.toString());
        return snapshot;
    }

    public final AppSnapshot buildSessionStart(UsageEvents.Event event) {
        AppSnapshot snapshot = new AppSnapshot(EventType.LMB_APP_REMOTE_SESSION_START, event.getPackageName());
        SessionToken session = sessions.get(event.getClassName());
        // Overlapping query windows return the same start event again. An equal timestamp means it
        // was already reported, so null suppresses the duplicate.
        if (session == null || session.getTimestamp() != event.getTimeStamp()) {
            session = new SessionToken(event.getTimeStamp());
            sessions.put(event.getClassName(), session);
            snapshot.putValue(EventKey.STRING_REMOTE_SESSION_ID, session.getSessionId().toString());
            return snapshot;
        }

        return null;
    }

    public final void handleEvent(UsageEvents.Event event) {
        AppSnapshot snapshot;

        switch (event.getEventType()) {
            case 19: // foreground service started
                snapshot = buildSessionStart(event);
                break;
            case 20: // foreground service stopped
                snapshot = buildSessionEnd(event);
                break;
            // Any other event type is still dispatched, as LMB_UNKNOWN with class name and time.
            default:
                snapshot = new AppSnapshot(EventType.LMB_UNKNOWN, event.getPackageName());
        }

        if (snapshot == null) {
            return;
        }

        snapshot.putValue(EventKey.STRING_CLASS_NAME, event.getClassName())
                .putValue(EventKey.LONG_TIME, event.getTimeStamp());

        dispatchEvent(snapshot);
    }

    public final void queryRecentEvents() {
        final long time = System.currentTimeMillis();
        // The window spans 10 s on either side of now. For example, now = 100000 ms queries 90000
        // to 110000.
        final long back = time - 10 * 1000;
        final long forward = time + 10 * 1000;

        final UsageEvents usageEvents = usageStatsManager.queryEvents(back, forward);
        // One Event object is reused. getNextEvent overwrites it on each round, so handleEvent
        // must not keep a reference to it.
        final UsageEvents.Event event = new UsageEvents.Event();

        while (usageEvents.getNextEvent(event)) {
            if (event.getClassName() != null && classNames.contains(event.getClassName())
                    && packageNames.contains(event.getPackageName())) {
                handleEvent(event);
            }
        }
    }

    @Override
    public void onScreenStateChanged(@NonNull ScreenState state) {
        if (state == ScreenState.SCREEN_STATE_ON_AND_UNLOCKED) {
            screenReset = false;
        }
    }

    @Override
    public void onSessionStart(AppContext context) {
        // Removes the listener added in onSessionEnd.
        ScreenStateMonitor.getInstance(context).removeListener(this);
    }

    @Override
    public void onSessionEnd(AppContext context) {
        ScreenStateMonitor.getInstance(context).addListener(this);
    }
}
