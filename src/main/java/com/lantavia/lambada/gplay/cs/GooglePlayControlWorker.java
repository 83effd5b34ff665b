package com.lantavia.lambada.gplay.cs;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.context.AppContext;
import app.core.WorkScheduler;
import app.errors.ExceptionReporter;
import app.logging.LmbLogger;
import app.support2.Bootstrap;

import gplay.control.ReportSender;

import androidx.work.WorkManager;

/**
 * A simple wrapper for a worker that triggers the Google Play control stage check.
 */
public class GooglePlayControlWorker extends Worker {

    // access objects
    public final AppContext app;
    public final ExceptionReporter logger;
    // logging
    public final LmbLogger tagger;
    /**
     * Static, so it is overwritten by every new worker instance.
     */
    public static String tag;

    /**
     * Initializes the library and the access objects.
     *
     * @param appContext   The application context.
     * @param workerParams The parameters for the worker.
     */
    public GooglePlayControlWorker(
            @NonNull Context appContext,
            @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
        // Setup runs before AppContext.requireInstance, since the worker may start before the app
        // did.
        Bootstrap.start(appContext);
        this.app = AppContext.requireInstance();
        this.logger = ExceptionReporter.getInstance();
        this.tagger = LmbLogger.getInstance();
        tag = this.tagger.getClassTag(GooglePlayControlWorker.class);
    }

    /**
     * Reschedules the worker when the control stage check ran too early,
     * using the time left and repeat interval carried by the exception.
     *
     * @param exception The GooglePlayTooEarlyException.
     */
    public final void handleTooEarly(GooglePlayTooEarlyException exception) {
        WorkManager workManager = WorkManager.getInstance(this.app);
        // The time left becomes the initial delay, and the repeat interval is passed for both
        // interval arguments. force replaces the scheduled work, so the delay is applied.
        WorkScheduler.enqueueWork(
                workManager,
                GooglePlayControlWorker.class,
                "LambadaGPlay.CheckCyvaRoWorker",
                exception.getHowMuchTimeLeft(),
                exception.getRepeatIntervals(),
                exception.getRepeatIntervals(),
                true,
                true);
    }

    /**
     * The work to be run.
     * <p>
     * Runs the Google Play control stage check.
     *
     * @return Result of the work.
     */
    @NonNull
    @Override
    public Result doWork() {
        try {
            ReportSender sender = ReportSender.getInstance(this.app);
            sender.sendIfDue();
        } catch (GooglePlayTooEarlyException exception) {
            try {
                handleTooEarly(exception);
            } catch (Exception e) {
                this.logger.handleException(e);
            }
        } catch (Exception e) {
            // Reporting can itself throw; that second error is handed to the same reporter.
            try {
                this.logger.handleException(e);
            } catch (Exception ex) {
                this.logger.handleException(ex);
            }
        }
        // Every path ends here; no exception from the check escapes the worker.
        return Result.success();
    }
}
