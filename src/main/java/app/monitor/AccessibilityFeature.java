package app.monitor;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.cyvaro.CyvaRoConfig;
import app.errors.ExceptionReporter;
import app.events2.AppSnapshot;
import app.events2.EventType;
import app.screen.ServiceWatcher;
import accessibility2.AccessibilityMonitor;
import accessibility.handlers.ThrottledHandler;
import accessibility.rules.DetectorRegistry;

import com.lantavia.lambada.cs.CleanState;

import java.util.List;
import java.util.Set;

/**
 * Initialization/Setup logic of all the accessibility event type-specific accessibility handlers.
 */
public class AccessibilityFeature extends BaseFeature {
    public static AccessibilityFeature instance;
    public ServiceWatcher serviceObserver = null;
    public final AccessibilityMonitor scheduler;
    @NonNull
    public final List<ThrottledHandler> serviceHandlers;

    public AccessibilityFeature(@NonNull AppContext context) {
        super(DetectorRegistry.getDetectionTypes(context), new String[]{"ACCESSIBILITY"});
        this.scheduler = AccessibilityMonitor.getInstance();
        this.serviceHandlers = DetectorRegistry.getDetectors(context);
        this.featureEnabled = false;
    }

    @NonNull
    public synchronized static AccessibilityFeature getInstance(AppContext context) {
        if (instance == null) {
            instance = new AccessibilityFeature(context);
        }
        return instance;
    }

    @Override
    public void updateState(@NonNull CyvaRoConfig config, @NonNull CleanState cleanState) {
        super.updateState(config, cleanState);
        // BX events mark the feature active and make their handlers ready, in addition to the
        // states allowed by the filter.
        Set<EventType> activeAccessibilityStates = getActiveStates();
        Set<EventType> bxStates = config.getBxEvents();
        if (bxStates != null && bxStates.size() > 0) {
            setActive(true);
            activeAccessibilityStates.addAll(bxStates);
        }
        updateHandlers(activeAccessibilityStates);
    }

    /**
     * The observer is unregistered from the scheduler before it is stopped.
     */
    public final void releaseObserver() {
        scheduler.unregisterListener3(serviceObserver);
        serviceObserver.stop();
        serviceObserver = null;
    }

    @NonNull
    public List<ThrottledHandler> getHandlers() {
        return serviceHandlers;
    }

    public final void registerServiceObserver(AppContext context) {
        // Only one observer may be registered; a leftover one is reported and released before the
        // new one is created.
        if (serviceObserver != null) {
            ExceptionReporter.getInstance().handleException(new Exception("Tried to register accessibility service twice in a row"));
            releaseObserver();
        }
        this.serviceObserver = new ServiceWatcher(context, this);
        this.serviceObserver.start();
        scheduler.registerListener3(this.serviceObserver);
    }

    public boolean featureEnabled;

    public boolean isFeatureEnabled() {
        return featureEnabled;
    }

    public void setFeatureEnabled(boolean enabled) {
        this.featureEnabled = enabled;
    }

    public final void updateHandlers(Set<EventType> activeAccessibilityStates) {
        for (ThrottledHandler handler : serviceHandlers) {
            // A handler is ready only if its key is among the active states; all others are turned
            // off on every update.
            handler.setReady(activeAccessibilityStates.contains(handler.getKey()));
        }
    }

    @Override
    public void onSessionStart(AppContext context) {
        // Runs on teardown from updateLifecycle; onSessionEnd runs on creation.
        releaseObserver();
    }

    @Override
    public synchronized void onSessionEnd(AppContext context) {
        registerServiceObserver(context);
    }

    @Override
    public void dispatchEvent(@NonNull AppSnapshot event) {
        super.dispatchEvent(event);
    }
}
