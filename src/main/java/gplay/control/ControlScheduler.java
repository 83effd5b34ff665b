/*
 * Registers one recurring background job through the shared WorkScheduler helper, handing it the
 * platform WorkManager taken from the application context. Callers get the single lazily created
 * instance from getInstance and then call scheduleControlWork, which passes only fixed values: the
 * job class, a tag, timings and a network flag.
 */
package gplay.control;

import androidx.annotation.NonNull;

import com.lantavia.lambada.gplay.cs.GooglePlayControlWorker;

import app.context.AppContext;
import app.errors.ExceptionReporter;
import app.logging.LmbLogger;

import app.core.WorkScheduler;

import androidx.work.WorkManager;

public class ControlScheduler {
    /**
     * Set on the first getInstance call; the context passed to later calls is ignored.
     */
    public static ControlScheduler instance = null;

    public AppContext context;
    public ExceptionReporter errorReporter;
    public LmbLogger loggerFactory;

    public WorkManager workScheduler;

    public ControlScheduler(@NonNull AppContext context) {
        this.context = context;
        this.errorReporter = ExceptionReporter.getInstance();
        this.loggerFactory = LmbLogger.getInstance();
        this.workScheduler = WorkManager.getInstance(context);
    }

    public static ControlScheduler getInstance(@NonNull AppContext context) {
        if (instance == null) {
            instance = new ControlScheduler(context);
        }
        return instance;
    }

    /**
     * Every value is a constant, so each call hands WorkScheduler the same arguments; runDelayMs
     * is 10,000 ms, that is 10 seconds.
     */
    public void scheduleControlWork(){
        final String tag = "LambadaGPlay.CheckCyvaRoWorker";
        final long runDelayMs = 10_000L;
        final long runIntervalMs = 12L * 60L * 60L * 1_000L; // 12 hours
        final long initialDelay = 0L;
        final boolean needsNetworkConstraint = true;

        // Arguments are passed by position, so this order must match the WorkScheduler parameter
        // order. The interval is 12 × 60 × 60 × 1000 = 43,200,000 ms.
        WorkScheduler.scheduleWorkWithConstraint(workScheduler,
                GooglePlayControlWorker.class,
                tag,
                runDelayMs,
                runIntervalMs,
                initialDelay,
                needsNetworkConstraint);
    }
}
