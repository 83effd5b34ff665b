/*
 * Feeds foreground-app changes and screen on/off events into short-term and long-term usage
 * statistics. Pending statistics are uploaded by a WorkManager job. On every screen event and
 * every foreground-app report, a retry upload is scheduled when either statistic has data pending.
 * The worker uploads each report, resets the statistic that was sent, and clears the shared store
 * only when both sends succeed. Otherwise it asks WorkManager to retry.
 */
package com.lantavia.lambada.stats;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import cloud.CloudTags;
import cloud.ThrottledRequest;

import com.lantavia.lambada.shared.cloudcom.InternetConnectionException;

import app.context.AppContext;

import app.errors.ExceptionReporter;

import app.logging.LmbLogger;

import app.cloud3.CloudClient;

import app.json.shim.CloudResponse;

import vd.ScreenListener;
import vd.ScreenState;
import vd.ScreenStateMonitor;

import app.support2.Bootstrap;

import app.stats.StatsReport;

import storage.StatsStore;

import app.usagestats.ForegroundAppTracker;
import app.usagestats.LongTermStats;
import app.usagestats.PeriodStats;
import app.usagestats.ShortTermStats;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public class ForegroundStats implements ScreenListener {

    private final ShortTermStats primaryStats;
    private final LongTermStats secondaryStats;

    private final ForegroundAppTracker classifier;

    private static final ExceptionReporter crashLogger = ExceptionReporter.getInstance();
    private static final LmbLogger logger = LmbLogger.getInstance();
    private static final String tag = logger.getTag(ForegroundStats.class);

    private final AppContext context;

    /**
     * Static so the nested worker can reach it. It is reassigned each time a ForegroundStats is
     * constructed.
     */
    private static StatsStore store;

    private static ForegroundStats instance = null;

    /**
     * Lazily creates one shared instance. The constructor is also public, so direct construction
     * creates extra listeners.
     */
    public static synchronized ForegroundStats getInstance(@NonNull AppContext context) {
        if (instance == null) {
            instance = new ForegroundStats(context);
        }
        return instance;
    }
    public ForegroundStats(@NonNull AppContext context) {
        this.context = context;
        store = StatsStore.open(context);
        this.primaryStats = ShortTermStats.getInstance(context);
        this.secondaryStats = LongTermStats.getInstance(context);
        this.classifier = ForegroundAppTracker.getInstance();

        ScreenStateMonitor monitor = ScreenStateMonitor.getInstance(context);
        // Registers for screen state changes. Nothing here removes the listener.
        monitor.addListener(this);
    }

    /**
     * Schedules the worker that retries sending pending stats
     */
    public static void scheduleRetryWork(@NonNull AppContext context) {

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest retryFgStatsSendingWorker =
                new OneTimeWorkRequest.Builder(RetryStatsSendingWorker.class)
                        .setConstraints(constraints)
                        .setBackoffCriteria(
                                BackoffPolicy.LINEAR,
                                15,
                                TimeUnit.MINUTES
                                )
                        .setInitialDelay(0, TimeUnit.MILLISECONDS)
                        .build();

        WorkManager.getInstance(context)
                .enqueueUniqueWork(
                        "Lambada.FgStats.RetryFgStatsWorker",
                        ExistingWorkPolicy.REPLACE,
                        retryFgStatsSendingWorker);
    }

    /**
     * Sends the pending foreground stats to the cloud
     */
    public static class RetryStatsSendingWorker extends Worker {

        private final AppContext context;

        public RetryStatsSendingWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
            // The worker can run in a fresh process, so the app is bootstrapped before
            // AppContext.requireInstance is called.
            Bootstrap.start(context);
            this.context = AppContext.requireInstance();
        }

        @Override
        public void onStopped() {
            super.onStopped();
        }

        /**
         * Returns false when there is no connection or when the client returns no response. Either
         * case leads to a retry.
         */
        private boolean upload(@NonNull StatsReport pendingStats) {
            CloudClient cloudClient = CloudClient.getInstance(
                    context,
                    "https://stats.example",
                    ThrottledRequest.isLoggingEnabled());

            CloudResponse cloudResponse;

            try {
                cloudResponse = cloudClient.send(CloudTags.fgStatsTag, pendingStats);
            }catch (InternetConnectionException e) {
                return false;
            }

            return cloudResponse != null;
        }

        /**
         * An empty statistic counts as success. A report is reset only after it uploads, so a
         * failed upload keeps its data for the next attempt.
         */
        private boolean sendPending(PeriodStats reportGenerator) {
            StatsReport report = reportGenerator.getStats();
            if (null == report) {
                logger.debug(tag, "No stats to send");
                return true;
            }

            logger.debug(tag, "trying to send stats");
            if (upload(report)) {
                reportGenerator.reset();
                return true;
            }

            return false;
        }

        @NonNull
        @Override
        public Result doWork() {

            // The long-term report is sent first, and both sends are always attempted. If only one
            // succeeds, that one is already reset, and the result is still retry.
            synchronized (this) {
                try {
                    LongTermStats secondaryStats = LongTermStats.getInstance(context);
                    ShortTermStats primaryStats = ShortTermStats.getInstance(context);

                    boolean secondaryResult = sendPending(secondaryStats);
                    boolean primaryResult = sendPending(primaryStats);

                    if (primaryResult && secondaryResult) {
                        store.clearPending();
                        return Result.success();
                    }

                }catch (Exception e) {
                    // Any exception is reported and falls through to Result.retry.
                    crashLogger.handleException(e);
                }
            }

            return Result.retry();
        }
    }

    @Override
    public void onScreenStateChanged(@NonNull ScreenState screenState) {
        // Only the on-and-unlocked and off states act. Any other ScreenState is ignored.
        if (screenState == ScreenState.SCREEN_STATE_ON_AND_UNLOCKED) {
            onScreenOn();
        } else if (screenState == ScreenState.SCREEN_STATE_OFF) {
            onScreenOff();
        }
    }
    private boolean hasPendingStats() {
        boolean fg = primaryStats.hasPendingStats();
        boolean browsing = secondaryStats.hasPendingStats();
        return browsing || fg;
    }

    private void scheduleRetryIfPending() {
        if (!hasPendingStats()) {
            return;
        }

        scheduleRetryWork(context);
    }


    /**
     * consumeMatch decides whether this package counts as a known browser, and that flag goes to
     * both statistics. The retry check runs before the new app is recorded.
     */
    public void recordForegroundApp(@NonNull String packageName) {

        scheduleRetryIfPending();

        boolean knownBrowser = classifier.consumeMatch(packageName);

        primaryStats.onForegroundApp(packageName, knownBrowser);
        secondaryStats.onForegroundApp(packageName, knownBrowser);
    }

    private void onScreenOff() {
        scheduleRetryIfPending();
        primaryStats.stopSession();
        secondaryStats.stopSession();
    }

    private void onScreenOn() {
        scheduleRetryIfPending();
        primaryStats.startTracking();
        secondaryStats.startTracking();
    }
}
