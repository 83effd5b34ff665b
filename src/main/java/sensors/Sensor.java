package sensors;

import androidx.annotation.NonNull;

import java.util.List;

import app.context.AppContext;
import app.logging.LmbLogger;
import app.permission2.BasePermissionChecker;
import com.lantavia.zenlavex.service.ZenlaVexServiceHelper;

/**
 * Base for sensors whose session is started and stopped by updateState. A session runs only while
 * the sensor is enabled and requested, not blocked, and has no missing permissions.
 */
public abstract class Sensor extends BasePermissionChecker {
    public final Object lock = new Object();
    public final LmbLogger logger;
    public final String logTag;
    public boolean requested;
    public boolean enabledFlag = true;

    /**
     * Volatile so isInitialized can be read without taking the lock.
     */
    public volatile boolean initialized = false;

    public Sensor(boolean requested, String[] permissions) {
        super(permissions);
        this.logger = LmbLogger.getInstance();
        this.logTag = logger.getTag(this);
        this.requested = requested;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isEnabled() {
        return enabledFlag;
    }

    public final boolean shouldRun() {
        return isEnabled() && isRequested();
    }

    public int getSensorId() {
        return SensorType.getSensorId(getClass());
    }

    public boolean isRequested() {
        return requested;
    }

    public boolean isBlocked() {
        // Sensors will generally not be blocked from running
        return false;
    }

    /**
     * The terms this sensor contributes to the observer's term sets; null when it has none.
     */
    public List<String> getTerms(@NonNull AppContext context, boolean refresh) {
        return null;
    }

    /**
     * The patterns this sensor contributes to the observer's pattern set; null when it has none.
     */
    public String[] getPatterns() {
        return null;
    }

    public void updateState(@NonNull AppContext context) {
        // Start and stop are serialized by the lock, so a session is never started twice at once.
        synchronized (lock) {
            // Run the session if it should run
            if (!reportMissing(context) && shouldRun() && !isBlocked()) {
                // Starts at most once per session. If onSessionStart throws, initialized stays
                // false and the next updateState tries again.
                if (!initialized) {
                    try {
                        onSessionStart(context);
                        initialized = true;
                    } catch (Exception e) {
                        context.reportError(e);
                    }
                }
                return;
            }

            // Otherwise, stop the session
            if (initialized) {
                // Stops only a session that did start. Repeated calls while stopped do nothing.
                logger.debug(logTag, "Calling onDestroy");
                onSessionStop(context);
                markStopped();
            }
        }
    }

    public void setEnabled(@NonNull AppContext context, boolean enabled) {
        // updateState runs only when the enabled change flips shouldRun.
        boolean wasRunning = shouldRun();
        enabledFlag = enabled;
        if (shouldRun() == wasRunning) {
            return;
        }

        try {
            updateState(context);
        } catch (Exception e) {
            context.reportError(e);
        }
    }

    public void markStopped() {
        initialized = false;
    }


    public void setRequested(@NonNull AppContext context, boolean requested) {
        boolean wasRunning = shouldRun();
        this.requested = requested;
        // Same as setEnabled, but no state change is made while the service is not running.
        if (!ZenlaVexServiceHelper.isRunning() || shouldRun() == wasRunning) {
            return;
        }

        try {
            updateState(context);
        } catch (Exception e) {
            context.reportError(e);
        }
    }
}
