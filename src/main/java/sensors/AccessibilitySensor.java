package sensors;

import accessibility2.AccessibilityMonitor;

import app.context.AppContext;
import app.errors.ExceptionReporter;
import app.monitor.AccessibilityMonitorImpl;

/**
 * Sensor that keeps exactly one AccessibilityMonitorImpl registered while its session runs.
 */
public class AccessibilitySensor extends Sensor {
    public static AccessibilitySensor instance;
    public final AccessibilityMonitor registry;
    public AccessibilityMonitorImpl accessibilityMonitor = null;

    public AccessibilitySensor(boolean requested) {
        super(requested, new String[]{"ACCESSIBILITY"});
        registry = AccessibilityMonitor.getInstance();
    }

    /**
     * Expects a registered monitor. It runs only from onSessionStop, which updateState calls only
     * after a successful start.
     */
    private void unregister() {
        registry.unregisterListener3(accessibilityMonitor);
        accessibilityMonitor.stop();
        accessibilityMonitor = null;
    }

    /**
     * The requested argument counts only on the first call. Later calls return the existing
     * instance unchanged.
     */
    public synchronized static AccessibilitySensor getInstance(boolean requested) {
        if (instance == null) {
            instance = new AccessibilitySensor(requested);
        }

        return instance;
    }

    private void register(AppContext context) {
        // A second register without a stop is reported, and the old monitor is removed so two
        // listeners never stay registered.
        if (accessibilityMonitor != null) {
            ExceptionReporter.getInstance().handleException(
                    new Exception("Tried to register accessibility service twice in a row"));
            // Unregister the old instance before registering a new one
            unregister();
        }

        // The monitor is started before it is registered, so it is running when the first event
        // reaches it.
        accessibilityMonitor = new AccessibilityMonitorImpl(context);
        accessibilityMonitor.start();
        registry.registerListener3(accessibilityMonitor);
    }

    @Override
    public void onSessionStop(AppContext context) {
        unregister();
    }

    @Override
    public synchronized void onSessionStart(AppContext context) {
        register(context);
    }
}
