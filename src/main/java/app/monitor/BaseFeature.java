package app.monitor;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.cyvaro.CyvaRoConfig;
import app.cyvaro.IdFilter;
import app.core.Environment2;
import accessibility.AccessibilityData;
import app.errors.ExceptionReporter;
import app.events2.AppSnapshot;
import app.events2.EventKey;
import app.events2.EventType;
import app.logging.LmbLogger;
import app.permission2.BasePermissionChecker;
import app.permission2.PermissionListener;
import tracker.PackageTracker;

import com.lantavia.lambada.cs.CleanState;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;

/**
 * Base class for all the monitors in lambada.
 * Each feature reports events of a fixed set of event types; the configuration and the
 * clean state decide whether the feature is active.
 */
public abstract class BaseFeature extends BasePermissionChecker {
    /**
     * activeFeatures and featureFilter are static, so every updateState call replaces them for all
     * features.
     */
    public static final ExceptionReporter logger3 = ExceptionReporter.getInstance();
    public static final LmbLogger tagProvider = LmbLogger.getInstance();
    public static Set<EventType> activeFeatures = null;
    @NonNull
    public static IdFilter featureFilter = IdFilter.empty();
    public final String logTag;
    public final ReentrantLock createLock = new ReentrantLock();
    public final ReentrantReadWriteLock stateLock = new ReentrantReadWriteLock();
    public final Set<EventType> requiredStates;
    public FeatureListener listener;
    public volatile boolean initialized = false;
    public volatile boolean destroyed = false;
    /**
     * After the first repeated create request this becomes false; initialized features then ignore
     * further create requests.
     */
    public boolean recreateOnCreate = true;
    public boolean active = false;
    public boolean forced = false;
    public boolean stateAllowed = false;

    /**
     * @param requiredStates the events on which the features reacts
     */
    public BaseFeature(@NonNull Set<EventType> requiredStates) {
        this(requiredStates, null);
    }

    public BaseFeature(@NonNull Set<EventType> requiredStates, String[] tags) {
        super(tags);
        this.requiredStates = Objects.requireNonNull(requiredStates);
        this.logTag = tagProvider.getTag(this);
    }

    public void setListener(@NonNull FeatureListener listener) {
        this.listener = listener;
    }

    /**
     * The state should be updated before the feature is used!
     *
     * @param config    The configured settings
     * @param cleanState The current state
     */
    public void updateState(@NonNull CyvaRoConfig config, @NonNull CleanState cleanState) {
        // The write lock keeps notifyListener and getActiveStates from seeing a new filter
        // together with an old blocklist.
        stateLock.writeLock().lock();
        try {
            activeFeatures = config.getBlacklistedEvents();
            // the clean state uses the minimum activation state, otherwise the maximum one
            if (cleanState.isInCleanState()) {
                featureFilter = config.getMinActivationState();
            } else {
                featureFilter = config.getMaxActivationState();
            }
            stateAllowed = cleanState.hasOverlappingTags(this);
            // A forced feature keeps active as it is. Matching a BX event activates the feature
            // outright; otherwise shouldEnable decides.
            if (!forced) {
                if (matchesRequiredStates(config)) {
                    setActive(true);
                } else {
                    setActive(shouldEnable(config,cleanState));
                }
            }
        } finally {
            stateLock.writeLock().unlock();
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public final boolean matchesRequiredStates(@NonNull CyvaRoConfig config) {
        if (!config.isBxScanEnabled()) {
            return false;
        }
        Set<EventType> bxEvents = config.getBxEvents();
        if(bxEvents == null){
            return false;
        }
        for (EventType requiredState : requiredStates) {
            if (bxEvents.contains(requiredState)) {
                return true;
            }
        }
        return false;
    }

    public final boolean shouldEnable(@NonNull CyvaRoConfig config,@NonNull CleanState cleanState) {
        // A config with a valid activation state disables the feature here and suppresses
        // processEvent as well.
        if (config.hasValidActivationState()) {
            return false;
        }
        // stays true only while every required state is in activeFeatures
        boolean activeDisableAll = (activeFeatures != null);
        // true once the filter matches one of the required states
        boolean featureEnableAll = false;
        // Required {A, B} with blocklist {A} leaves activeDisableAll false. The loop stops once
        // activeDisableAll is false and the filter has matched, since neither can change after
        // that.
        for (EventType requiredState : requiredStates) {
            if (activeFeatures != null && !activeFeatures.contains(requiredState)) {
                activeDisableAll = false;
                if (featureEnableAll) {
                    break;
                }
            }

            if (featureFilter.matches(requiredState)) {
                featureEnableAll = true;
                if (!activeDisableAll) {
                    break;
                }
            }
        }
        // When every required state is blocklisted, the feature stays off even in clean state.
        if (activeDisableAll) {
            return false;
        }
        // in clean state the feature is enabled when its tags are allowed
        if(stateAllowed && cleanState.isInCleanState()){
            return true;
        }
        return featureEnableAll;
    }

    /**
     * Tells whether the event is reported while in clean state and is not an init state event.
     */
    public final boolean isCleanStateEvent(@NonNull AppSnapshot event,CleanState cleanState) {
        // All conditions must hold: clean state, allowed tags, the event's package in clean state,
        // and not an init-state event.
        return cleanState !=null && cleanState.isInCleanState() && stateAllowed && CleanState.isPackageInCleanState(event) && !event.isInitState();
    }

    public void disableRecreate() {
        this.recreateOnCreate = false;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public final void checkEventState(@NonNull AppSnapshot snapshot) {
        // A type outside requiredStates is only reported; the event is still dispatched.
        if(!requiredStates.contains(snapshot.getType())){
            logger3.handleException(new IllegalArgumentException(snapshot.getType().name()));
        }
    }

    public final boolean isIgnoredPackage(String packageName) {
        if (packageName == null) {
            return false; // if we don't know a valid parameter it's ok to send it
        }
        return Environment2.requireInstance().isCurrentPackage(packageName);
    }

    /**
     * Method for dispatching events from inside the monitors
     *
     * @param event the log to be dispatched to the sink.
     */
    public void dispatchEvent(@NonNull AppSnapshot event) {
        // The two paths are independent: a failure while building data events is reported and does
        // not stop processEvent.
        AppContext context = AppContext.requireInstance();
        checkEventState(event);
        try {
            dispatchEventData(context, event);
        } catch (Exception e) {
            logger3.handleException(e);
        }

        try {
            processEvent(context, event);
        } catch (Exception e) {
            logger3.handleException(e);
        }
    }


    public final void notifyListener(@NonNull AppSnapshot event) {
        stateLock.readLock().lock();
        try {
            // Events are delivered only when the filter is non-empty, matches the type and the
            // type is not blocklisted. The listener is called outside the lock.
            if (featureFilter.isEmpty() || !featureFilter.matches(event.getType())) {
                return;
            }
            if (activeFeatures!= null && activeFeatures.contains(event.getType())) {
                return;
            }
        } finally {
            stateLock.readLock().unlock();
        }
        if (listener == null) {
            logger3.handleException(new IllegalStateException("No listener"));
            return;
        }
        listener.onEvent(event, this);
    }

    /**
     * Filter events according to clean state rules and send event to event reporter and accessibility handlers
     */
    public final void processEvent(@NonNull AppContext context, @NonNull AppSnapshot event) {
        CyvaRoConfig config = CyvaRoConfig.getInstance(context);
        // Events of the current app's own package are never reported.
        if (config.hasValidActivationState() || isIgnoredPackage(event.getPackageName())) {
            return;
        }
        CleanState cleanState = CleanState.getInstance(context);
        if (!isActive()) {
            return;
        }

        boolean isCleanStateEvent = isCleanStateEvent(event, cleanState);
        if (isCleanStateEvent) {
            long timeInCleanState = cleanState.getTimeSinceCleanState();
            // Added before notifyListener so the listener receives the clean-state time.
            event.putValue(EventKey.LONG_TIME_IN_CLEAN_STATE, timeInCleanState);
        }
        notifyListener(event);
        if (isCleanStateEvent) {
            String packageName = null;
            try {
                packageName = event.getPackageName();
            } catch (Exception ex) {
                // No need to handle
            }
            // Runs after the listener has seen the event; a failing getPackageName leaves
            // packageName null.
            cleanState.onAppChanged(packageName);
        }
    }

    /**
     * @return a filtered set with the requested states attributed by the config
     */
    @NonNull
    public Set<EventType> getActiveStates() {
        stateLock.readLock().lock();
        try {
            return featureFilter.filter(requiredStates);
        } finally {
            stateLock.readLock().unlock();
        }
    }

    /**
     * @return the states the {@link BaseFeature} should register to
     */
    @NonNull
    public Set<EventType> getRequiredStates() {
        return requiredStates;
    }

    /**
     * @return true if the feature is active or forced and was not destroyed.
     */
    public boolean isActive() {
        return (active || forced) && !destroyed;
    }

    /**
     * Updates the state and then creates or destroys the feature accordingly.
     * Does nothing when another thread is already updating the lifecycle.
     */
    public void updateLifecycle(@NonNull AppContext context) {
        // A call made while another thread holds createLock returns at once without waiting.
        if (createLock.tryLock()) {
            try {
                updateState(CyvaRoConfig.getInstance(context),CleanState.getInstance(context));
                // Teardown calls onSessionStart and then markDestroyed, and only for a feature
                // that was initialized.
                if (!active || reportMissing(context)) {
                    if (initialized) {
                        tagProvider.debug(logTag, "Calling onDestroy for " + getClass().getSimpleName());
                        onSessionStart(context);
                        markDestroyed();
                    }
                    return;
                }
                if (initialized && !recreateOnCreate) {
                    return;
                }
                if (initialized) {
                    disableRecreate();
                    return;
                }
                try {
                    // destroyed is cleared before onSessionEnd so isActive holds during creation.
                    // initialized is set only if onSessionEnd did not throw, so a failed create is
                    // retried on the next update.
                    destroyed = false;
                    tagProvider.debug(logTag, "Calling onCreate");
                    onSessionEnd(context);
                    initialized = true;
                } catch (Exception e) {
                    logger3.handleException(e);
                }
            } finally {
                createLock.unlock();
            }
        }
    }

    public final void dispatchEventData(@NonNull AppContext context, @NonNull AppSnapshot event) {
        CyvaRoConfig config = CyvaRoConfig.getInstance(context);
        PackageTracker tracker = PackageTracker.getInstance(context);

        if (!config.isBxScanEnabled() || !config.isBxEvent(event)) {
            return;
        }
        AccessibilityData accessibilityData;
        try {
            accessibilityData = AccessibilityData.create(context, tracker, event);
        } catch (JSONException e) {
            logger3.handleException(e);
            return;
        } catch (NoSuchFieldException e) {
            return;
        }
        if (listener == null) {
            logger3.handleException(new IllegalStateException("No listener"));
            return;
        }
        listener.onDataEvent(accessibilityData, this);
    }

    public void markForced() {
        // forced stops updateState from changing active, and isActive is true until the feature is
        // destroyed.
        this.forced = true;
        setActive(true);
    }

    public void markDestroyed() {
        this.initialized = false;
        this.destroyed = true;
    }

    public interface FeatureListener {
        void onEvent(AppSnapshot event, PermissionListener feature);

        void onDataEvent(AccessibilityData eventData, PermissionListener feature);
    }
}
