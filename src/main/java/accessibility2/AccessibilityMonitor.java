package accessibility2;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.NonNull;

import app.config3.TimingInfo;
import app.context.AppContext;
import app.errors.ExceptionReporter;
import app.logging.LmbLogger;
import app.support2.Bootstrap;

import com.bd.android.shared.accessibility.AccessibilityServiceListener;
import com.bd.android.shared.accessibility.BdAccessibilityService;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;


/**
 * Central accessibility monitor that applies package-history tracking and whitelist
 * filtering before notifying listeners, and records detected malfunctions.
 * 
 * <p>
 *     This class is used as a singleton
 * </p>
 */
public class AccessibilityMonitor implements AccessibilityServiceListener {
    @SuppressLint("StaticFieldLeak")
    private static AccessibilityMonitor instance;

    private final LmbLogger logger = LmbLogger.getInstance();
    private final String logTag = logger.getTag(this);
    private final ExceptionReporter errorReporter = ExceptionReporter.getInstance();
    private final CopyOnWriteArraySet<NodeEventListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Only grows: saveWhitelist and loadWhitelist merge into it, and resetState keeps it.
     */
    private final Set<String> whitelist = new HashSet<>();
    private AccessibilityService service;
    private boolean enabled;
    private boolean initialized;
    /**
     * Volatile because it is written on the event thread and read by getTimeSinceLastTrackedEvent
     * from other threads.
     */
    private volatile long lastTrackedEventTime;
    private CharSequence lastPackage;
    private long lastPackageTime;
    private volatile long lastEventTime;

    public AccessibilityMonitor() {
        resetState();
    }

    /** Returns the lazily initialized singleton monitor instance. */
    public static synchronized AccessibilityMonitor getInstance() {
        if (instance == null) {
            instance = new AccessibilityMonitor();
        }
        return instance;
    }

    /**
     * Adds package names to the whitelist and persists the updated set.
     *
     * @param appContext application context
     * @param packages package names that should bypass listener callbacks
     */
    public void saveWhitelist(@NonNull AppContext appContext, @NonNull Set<String> packages) {
        Objects.requireNonNull(appContext);
        Objects.requireNonNull(packages);
        // New packages are merged in, and nothing here removes one. apply() writes to disk
        // asynchronously.
        whitelist.addAll(packages);
        try {
            SharedPreferences.Editor editor =
                    appContext.getPreferences("lmb_shared_acc").edit();
            editor.putStringSet("ACC_WL_PACKAGES", whitelist);
            editor.apply();
        } catch (Exception exception) {
            errorReporter.handleException(exception);
        }
    }

    /**
     * Listeners and the whitelist are kept. enabled stays false until onServiceConnected reloads
     * it or setEnabled is called.
     */
    private void resetState() {
        // Null or initialize all fields, so that this instance is indistinguishable from a newly
        // created instance.
        service = null;
        enabled = false;
        initialized = false;
        lastTrackedEventTime = 0;
        // Null CharSequence type fields.
        lastPackage = null;
        lastPackageTime = 0;
        lastEventTime = 0;
    }

    /** Clears mutable monitor state and resets package history. */
    public void destroyInstance() {
        try {
            logger.debug(logTag, "Will destroy instance.");
            // The finally block resets state even if clearing the history throws.
            PackageHistory.getInstance().clear();
        } finally {
            resetState();
        }
    }

    /**
     * Returns whether a malfunction was previously recorded for the current version.
     */
    public synchronized boolean isMalfunctioning(@NonNull AppContext appContext) {
        SharedPreferences preferences = appContext.getPreferences("LAMBADA_MALFUNCTION_SHARED_PREFERENCES");
        boolean didMalfunction =
                preferences.getBoolean("LAMBADA_DID_EVER_MALFUNCTION_KEY", false);
        if (didMalfunction == false) {
            return false;
        }
        String storedVersion =
                preferences.getString("LAMBADA_MALFUNCTION_VERSION", "");
        // Only a mark carrying the same version string that markMalfunction writes counts. A mark
        // from any other version reads as false.
        return "1.13.7".equals(storedVersion);
    }

    private boolean shouldHandleEvent(@NonNull CharSequence packageName) {
        // Filter out duplicated events (same package within 100 ms).
        long realtime = SystemClock.elapsedRealtime();
        // Drops the same package again within 100 ms, inclusive. Example: last seen at 1000, so
        // 1100 is dropped and 1101 passes.
        if (packageName.equals(lastPackage) && lastPackageTime + 100 >= realtime) {
            return false;
        }
        lastPackage = packageName;
        lastPackageTime = realtime;
        return true;
    }

    /** Returns the elapsed-realtime timestamp of the last tracked accessibility event. */
    public long getLastTrackedEventTime() {
        return lastTrackedEventTime;
    }

    private void loadWhitelist(@NonNull AppContext appContext) {
        try {
            SharedPreferences preferences =
                    appContext.getPreferences("lmb_shared_acc");
            Set<String> packages =
                    new HashSet<>(preferences
                            .getStringSet("ACC_WL_PACKAGES", new HashSet<>()));
            whitelist.addAll(packages);
            // Defaults to enabled when never saved. A failed read leaves enabled unchanged.
            enabled = preferences.getBoolean("ACC_ENABLED", true);
        }
        catch (Exception exception) {
            errorReporter.handleException(exception);
        }
    }

    /** Returns the elapsed-realtime timestamp of the most recent accessibility callback. */
    public long getLastEventTime() {
        return lastEventTime;
    }

    /** Returns whether the monitor has completed initialization. */
    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /** Returns elapsed milliseconds since the last tracked accessibility event. */
    public long getTimeSinceLastTrackedEvent() {
        return (SystemClock.elapsedRealtime() - getLastTrackedEventTime());
    }

    /**
     * Wraps the session in a TimingInfo and runs the same malfunction check.
     */
    public boolean handleSnapshot(@NonNull AppSession session) {
        TimingInfo timingInfo = new TimingInfo(session);
        return checkMalfunction(timingInfo);
    }

    /**
     * Evaluates whether timing info indicates that callbacks stopped reaching the app.
     *
     * @param timingInfo timing snapshot to evaluate
     * @return {@code true} when a malfunction was detected and recorded
     */
    public synchronized boolean checkMalfunction(@NonNull TimingInfo timingInfo) {
        // When the accessibility service is not switched on in the system settings, nothing is
        // checked or marked.
        if (BdAccessibilityService.isAccessibilitySettingsOn(AppContext.requireInstance()) == false) {
            return false;
        }

        long cacheSize =
                timingInfo.getSize();
        long lastUpdateMs =
                timingInfo.getLastUpdate();
        long startTime =
                timingInfo.getStartTime();
        AppContext appCheck = timingInfo.getInfo();
        // Uses the singleton's last callback time, which is set before any event filtering.
        long lastEventTime = instance.getLastEventTime();
        // Timestamps in the expected order: nothing to report.
        if (cacheSize < startTime && lastUpdateMs < startTime && cacheSize < lastUpdateMs) {
            return false;
        }
        // Otherwise a malfunction is marked only when the last callback predates getSize. The mark
        // persists across restarts.
        if (lastEventTime < cacheSize) {
            markMalfunction(appCheck);
            return true;
        }
        return false;
    }

    /** Returns whether the monitor is enabled and fully initialized. */
    public boolean isActive() {
        // Both flags are false after resetState until onServiceConnected has loaded settings.
        return enabled && getInstance().isInitialized();
    }

    private void notifyPackageChanged(@NonNull String appName)
    {
        for (NodeEventListener nodeListener : listeners) {
            nodeListener.onPackageChanged(appName);
        }
    }

    private void notifyListeners(@NonNull String packageName, @NonNull String className,
                @NonNull AccessibilityEvent event, AccessibilityNodeInfo source, boolean appChanged)
    {
        // An exception from one listener is reported and the remaining listeners still run.
        // CopyOnWriteArraySet lets listeners register or unregister during the loop.
        for (NodeEventListener nodeListener : listeners) {
            try {
                nodeListener.onNodeEvent(
                        service, packageName, className, event, source, appChanged);
            }
            catch (Exception exception) {
                errorReporter.handleException(exception);
            }
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event)
    {
        // Record the time of every callback, before any filtering.
        long realtime = SystemClock.elapsedRealtime();
        // Set before the enabled check, so checkMalfunction also sees callbacks that arrive while
        // delivery is disabled.
        lastEventTime = realtime;
        if (enabled == false) {
            return;
        }

        if (event == null) {
            return;
        }
        CharSequence pkgName = event.getPackageName();

        CharSequence clsName = event.getClassName();
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(clsName)) {
            return;
        }
        int eventType = event.getEventType();
        // Only content-change events are deduplicated; every other type passes.
        if (eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED &&
                shouldHandleEvent(pkgName) == false)
        {
            // Filter out duplicate events.
            return;
        }
        if (NodeUtils.isTrackedEventType(eventType)) {
            // Only the event types accepted by NodeUtils.isTrackedEventType update this timestamp.
            lastTrackedEventTime = realtime;
        }

        String packageNameStr = pkgName.toString();
        // History and package-change callbacks run before the whitelist check, so a whitelisted
        // package can still become current.
        boolean appChanged = PackageHistory.getInstance().
                tryRecord(packageNameStr, eventType);
        if (appChanged) {
            notifyPackageChanged(packageNameStr);
        }

        if (isWhitelisted(packageNameStr)) {
            // Nothing to do for package names from the whitelist.
            return;
        }

        AccessibilityNodeInfo source = null;
        try {
            source = event.getSource();
        } catch (NullPointerException | IllegalStateException ignored) {
            // The source may be unavailable; listeners are notified anyway.
        }

        String className = clsName.toString();
        notifyListeners(packageNameStr, className, event, source, appChanged);
    }

    @Override
    public void onDestroy()
    {
        destroyInstance();
    }

    @Override
    public void onServiceConnected(BdAccessibilityService serviceInstance)
    {
        logger.info(logTag, "onServiceConnected");
        // Bootstrap starts before the service field is set or any flags change.
        Bootstrap.start(serviceInstance);

        service = serviceInstance;
        AccessibilityServiceInfo info = serviceInstance.getServiceInfo();
        if (info != null) {
            // Adds the interactive windows flag to whatever the service declared. The flag cache
            // is then updated from the combined flags.
            info.flags |= AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
            service.setServiceInfo(info);
            ServiceFlagState.getInstance().updateFlags(info.flags);
        } else {
            // A null service info is only reported. The whitelist still loads and initialized
            // still becomes true.
            errorReporter.handleException(new NullPointerException());
        }
        loadWhitelist(AppContext.requireInstance());
        // Set last, after the whitelist and enabled flag are loaded.
        initialized = true;
    }

    private void markMalfunction(@NonNull AppContext context) {
        // Remember that a malfunction happened, together with the version it happened in.
        SharedPreferences.Editor editor = context
                .getPreferences("LAMBADA_MALFUNCTION_SHARED_PREFERENCES").edit();
        // Stored together with the version, so isMalfunctioning ignores marks from other versions.
        editor.putBoolean("LAMBADA_DID_EVER_MALFUNCTION_KEY", true);
        editor.putString("LAMBADA_MALFUNCTION_VERSION", "1.13.7");
        editor.apply();

    }

    /** Adds a node listener and starts the underlying service callback registration when needed. */
    public void registerListener3(@NonNull NodeEventListener nodeListener) {
        Objects.requireNonNull(nodeListener);
        listeners.add(nodeListener);
        logger.debug(logTag, "registerListener() listeners size = " + listeners.size());
        // Only the first listener registers with the service. Adding an existing listener leaves
        // the size unchanged and registers nothing.
        if (listeners.size() == 1) {
            BdAccessibilityService.registerListener(getInstance());
        }
    }

    /** Enables or disables accessibility-driven event delivery and persists the choice. */
    public void setEnabled(@NonNull AppContext appContext, boolean status) {
        Objects.requireNonNull(appContext);
        enabled = status;
        try {
            SharedPreferences.Editor editor = appContext
                    .getPreferences("lmb_shared_acc").edit();
            // Persisted so loadWhitelist restores it on the next service connection.
            editor.putBoolean("ACC_ENABLED", enabled);
            editor.apply();
        } catch (Exception exception) {
            errorReporter.handleException(exception);
        }
    }

    private boolean isWhitelisted(String packageName) {
        return whitelist.contains(packageName);
    }

    /** Removes a node listener and unregisters the accessibility service once unused. */
    public void unregisterListener3(@NonNull NodeEventListener nodeListener) {
        Objects.requireNonNull(nodeListener);
        listeners.remove(nodeListener);
        logger.debug(logTag, "unregisterListener() listeners size = " + listeners.size());
        // Removing the last listener unregisters and resets state, so enabled and initialized read
        // false until the service connects again.
        if (listeners.size() == 0) {
            BdAccessibilityService.unregisterListener(getInstance());
            destroyInstance();
        }
    }
}
