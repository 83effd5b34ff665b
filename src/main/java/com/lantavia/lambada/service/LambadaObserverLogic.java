/*
 * Coordinates a fixed queue of monitoring features. The single shared instance from getInstance
 * builds the queue at construction, registers itself as each feature's listener, and receives
 * their reports through onEvent and onDataEvent. start2 sets the running flag, starts the scan
 * engine and runs process init. It then updates every feature once on a background thread,
 * enqueues two periodic WorkManager jobs, and starts a 10-second Timer that updates the features
 * again on each tick while running is true. cleanup clears the flag, stops the engine and timer,
 * and tears down initialized features. Events go into a lazily created EventCache and out to
 * registered EventListeners; the two nested workers upload or send to the cloud only when the
 * instance reports running.
 */
package com.lantavia.lambada.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bd.android.shared.WorkManagerUtilsKt;
import com.lantavia.lambada.cloudcom.NotEnoughTimePassedException;
import com.lantavia.lambada.sensors.PackageChangedSensor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;

import accessibility.AccessibilityData;
import app.context.AppContext;
import app.cyvaro.CyvaRoConfig;
import app.core.Environment2;
import app.core.WorkScheduler;
import app.errors.ExceptionReporter;
import app.events2.AppSnapshot;
import app.events2.EventCache;
import app.events2.EventListener;
import app.logging.LmbLogger;
import app.monitor.AccessibilityFeature;
import app.monitor.AccessibilityServicesMonitor;
import app.monitor.AdminMonitor;
import app.monitor.AlertingMonitor;
import app.monitor.AppPermissionMonitor;
import app.monitor.BaseFeature;
import app.monitor.BatteryOptimizationMonitor;
import app.monitor.BatteryStateMonitor;
import app.monitor.BootMonitor;
import app.monitor.CameraMonitor;
import app.monitor.ConnectivityMonitor;
import app.monitor.DefaultBrowserMonitor;
import app.monitor.DefaultInputSensor;
import app.monitor.DefaultLauncherSensor;
import app.monitor.DefaultPhoneSensor;
import app.monitor.DefaultSmsSensor;
import app.monitor.DeviceOwnerMonitor;
import app.monitor.FalxScanMonitor;
import app.monitor.FileSystemMonitor;
import app.monitor.LanguageMonitor;
import app.monitor.NotificationAccessMonitor;
import app.monitor.NotificationMonitor;
import app.monitor.OverlayPermissionMonitor;
import app.monitor.PackageEventMonitor;
import app.monitor.PlayProtectAlertHandler;
import app.monitor.PlayProtectMonitor;
import app.monitor.ProcessInitState;
import app.monitor.ScreenToggleMonitor;
import app.monitor.SettingsMonitor;
import app.monitor.SmsMonitor;
import app.monitor.TimeSensor;
import app.monitor.UsageStatsMonitor;
import app.monitor.UserProfileSensor;
import app.monitor.UsbSensor;
import app.permission2.PermissionListener;
import app.rules.BehavioralDetection;
import engine.ScanEngine;
import app.support2.Bootstrap;
import app.support2.ListenerRegistry;
import cloud.CloudService;
import foreground.SessionManager;

public class LambadaObserverLogic implements BaseFeature.FeatureListener {
    // SINGLETON
    public static LambadaObserverLogic instance = null;
    // ATTRIBUTES
    public final ExceptionReporter errorReporter = ExceptionReporter.getInstance();
    public final LmbLogger logger = LmbLogger.getInstance();
    public final String tag = logger.getTag(this);
    @NonNull
    public final AppContext appContext;
    public final IBinder binder = new LocalBinder();
    /**
     * Created on the first onEvent rather than in the constructor, so it stays null until some
     * feature reports an event.
     */
    public EventCache eventStore;

    public final SessionManager extensionLoader;

    public WorkManager workManager;
    /**
     * Written by start2, cleanup and LambadaObserverStarter.stop; read by the timer task and both
     * periodic workers, each of which does nothing while it is false.
     */
    public boolean running = false;
    /**
     * Copy-on-write, so onEvent and onDataEvent can iterate while listeners are added or removed
     * on other threads without a ConcurrentModificationException.
     */
    public final Set<EventListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Filled once in the constructor and read from the timer thread, runWorkers threads and
     * toWorkerArray without locking, hence a concurrent queue.
     */
    public final ConcurrentLinkedQueue<BaseFeature> workers;
    /**
     * Non-null only from startTimer until cleanup; startTimer uses null as its sign that no timer
     * is scheduled yet.
     */
    public Timer timer = null;
    public final ListenerRegistry scheduler = new ListenerRegistry();

    public boolean isBehavioralEnabled() {
        return AccessibilityFeature.getInstance(appContext).isFeatureEnabled();
    }

    // SINGLETON
    public LambadaObserverLogic(@NonNull AppContext appContext) {
        this.appContext = appContext;
        extensionLoader = SessionManager.getInstance(appContext);
        // createWorkers calls extensionLoader.queryItems, so extensionLoader must be assigned
        // before this line.
        workers = createWorkers(appContext);
    }

    // SINGLETON
    @NonNull
    public static synchronized LambadaObserverLogic getInstance(@NonNull AppContext appContext) {
        // The method is synchronized, so simultaneous first calls from the service thread, the
        // timer and the workers still create one instance.
        if (instance == null) {
            instance = new LambadaObserverLogic(Objects.requireNonNull(appContext));
        }
        return instance;
    }

    public final boolean isRunning() {
        return running;
    }

    public final void startScheduler() {
        scheduler.notifyListeners();
    }

    public void onDestroy() {
        logger.debug(tag, "onDestroy");
        cleanup();
    }

    public String[] uploadIdentifiers() {
        try {
            @NonNull Environment2 api = Environment2.requireInstance();
            Set<String> rules = collectIdentifiers();
            return api.toStringArraySafe(rules);
        } catch (Exception ex) {
            errorReporter.handleException(ex);
        }
        // Reached on any exception, including a failing Environment2.requireInstance, so callers
        // receive null rather than an empty array.
        return null;
    }

    public final synchronized void initSession() {
        ProcessInitState initState = ProcessInitState.getInstance();
        try {
            // The listener is set before updateLifecycle and initProcessState run, so events they
            // raise reach onEvent; the method is synchronized, so two start2 calls cannot
            // interleave this sequence.
            initState.setListener(this);
            initState.updateLifecycle(appContext);
            initState.initProcessState();
            ProcessInitState.resetInstance();
        } catch (Exception ex) {
            errorReporter.handleException(ex);
        }
    }

    /**
     * Returns at once; the updates run on a new thread each call, so calls from start2 and
     * CheckCyvaRoWorker can overlap. One worker throwing does not stop the others.
     */
    public void runWorkers() {
        new Thread() {
            @Override
            public void run() {
                for (BaseFeature worker : workers) {
                    try {
                        worker.updateLifecycle(appContext);
                    } catch (Exception ex) {
                        errorReporter.handleException(ex);
                    }
                }
            }
        }.start();
    }

    /**
     * Only start2 calls this in the shown code, and only with true, so a start with the flag false
     * leaves any earlier setting as it was.
     */
    public void setBehavioralEnabled(boolean enable) {
        AccessibilityFeature.getInstance(appContext).setFeatureEnabled(enable);
    }

    public final void startTimer() {
        if (timer == null) {
            timer = new Timer();
            // First run after 10 seconds, then every 10 seconds, all on the Timer's single thread;
            // java.util.Timer.schedule is fixed-delay, so a slow run pushes later runs back
            // instead of overlapping them.
            timer.schedule(new ObserverTimerTask(appContext), 10000 /* 10 seconds */, 10000);
        }
    }

    public final void scheduleWorkers() {
        workManager = WorkManagerUtilsKt.getSafeWMInstance(appContext);
        final SharedPreferences prefs = appContext.getPreferences("LAMBADA_OBSERVER_SERVICE");
        final CyvaRoConfig config = CyvaRoConfig.getInstance(appContext);
        // send events

        long sendEventIntervalMillis = config.getEventSendingPeriod();
        // The period recorded by the last scheduling, or 0 if none was ever stored; it is passed
        // to enqueueWork together with the new period.
        long prevSendEventIntervalMillis = prefs.getLong("SEND_EVENTS_INTERVAL", 0);

        WorkScheduler.enqueueWork(workManager, SendEventsWorker.class, "Lambada.SendEventsWorker",
                sendEventIntervalMillis, sendEventIntervalMillis,
                prevSendEventIntervalMillis, true, false);

        // Saved after enqueueing and only when it differs. Example: config gives 900000 while
        // 600000 is stored, so both go to enqueueWork, then 900000 is written and the next call
        // passes 900000 twice.
        if (sendEventIntervalMillis != prevSendEventIntervalMillis) {
            prefs.edit().putLong("SEND_EVENTS_INTERVAL", sendEventIntervalMillis).apply();
        }

        // control stage

        long cyvaRoIntervalMillis = config.getCyvaRoPeriod();
        long prevCyvaRoIntervalMillis = prefs.getLong("CS_INTERVAL", 0);

        // Unlike the send-events job, whose first delay equals its period, this job's first delay
        // is fixed at 10 seconds whatever the configured period.
        WorkScheduler.enqueueWork(workManager, CheckCyvaRoWorker.class, "Lambada.CheckCyvaRoWorker",
                10_000L /* 10 seconds */, cyvaRoIntervalMillis,
                prevCyvaRoIntervalMillis, true, false);

        if (cyvaRoIntervalMillis != prevCyvaRoIntervalMillis) {
            prefs.edit().putLong("CS_INTERVAL", cyvaRoIntervalMillis).apply();
        }
    }

    /**
     * Called from LambadaObserverService's start thread and from LambadaObserverWorker, so it can
     * run more than once. The null check in startTimer keeps a second timer from starting, but the
     * engine start, init, feature updates and job scheduling repeat on each call.
     */
    public void start2(boolean isBehavioralEneabled) {
        logger.debug(tag, "start " + isBehavioralEneabled);
        // Set first so that the timer ticks and periodic jobs started below already see the
        // observer as running.
        running = true;
        if (isBehavioralEneabled) {
            setBehavioralEnabled(true);
        }

        ScanEngine.getInstance().start(appContext);

        initSession();

        runWorkers();

        scheduleWorkers();

        startTimer();
        extensionLoader.reset(appContext);
        startScheduler();
    }

    public final void cleanup() {
        logger.debug(tag, "cleanup");
        // Cleared before anything is torn down, so a timer tick or periodic job that arrives
        // during teardown returns early.
        running = false;

        ScanEngine.getInstance().stop(appContext);

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // Only features reporting isInitialized are handled, each by onSessionStart and then
        // markDestroyed; the queue itself is kept, so a later start2 works with the same feature
        // objects.
        for (BaseFeature worker : workers) {
            if (worker.isInitialized()) {
                worker.onSessionStart(appContext);
                worker.markDestroyed();
            }
        }
    }

    @NonNull
    public final ConcurrentLinkedQueue<BaseFeature> createWorkers(@NonNull AppContext appContext) {
        final ConcurrentLinkedQueue<BaseFeature> workers = new ConcurrentLinkedQueue<>();
        workers.add(NotificationMonitor.getInstance());
        workers.add(AlertingMonitor.getInstance());
        workers.add(SmsMonitor.getInstance());
        workers.add(AccessibilityFeature.getInstance(appContext));
        workers.add(PackageEventMonitor.getInstance());
        workers.add(ScreenToggleMonitor.getInstance());
        workers.add(ConnectivityMonitor.getInstance());
        workers.add(UsbSensor.getInstance());
        workers.add(SettingsMonitor.getInstance());
        workers.add(PlayProtectMonitor.getInstance());
        workers.add(BootMonitor.getInstance());
        workers.add(FileSystemMonitor.getInstance());
        workers.add(CameraMonitor.getInstance());
        workers.add(BatteryStateMonitor.getInstance());
        workers.add(PackageChangedSensor.getInstance());
        workers.add(AppPermissionMonitor.getInstance());
        workers.add(TimeSensor.getInstance());
        workers.add(FalxScanMonitor.getInstance());
        workers.add(LanguageMonitor.getInstance());
        workers.add(AccessibilityServicesMonitor.getInstance());
        workers.add(NotificationAccessMonitor.getInstance());
        workers.add(DefaultLauncherSensor.getInstance());
        workers.add(DefaultSmsSensor.getInstance());
        workers.add(DefaultInputSensor.getInstance());
        workers.add(DefaultPhoneSensor.getInstance());
        workers.add(DefaultBrowserMonitor.getInstance());
        workers.add(AdminMonitor.getInstance());
        workers.add(UserProfileSensor.getInstance());
        workers.add(DeviceOwnerMonitor.getInstance());
        workers.add(BatteryOptimizationMonitor.getInstance());
        workers.add(PlayProtectAlertHandler.getInstance());
        workers.add(OverlayPermissionMonitor.getInstance());
        // UsageStatsMonitor is added only on Android 10 (Q) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            workers.add(UsageStatsMonitor.getInstance(appContext));
        }

        // Features supplied by SessionManager are appended after the built-in ones; a null or
        // empty list adds nothing.
        List<BaseFeature> collected = extensionLoader.queryItems(this);
        if (collected != null && !collected.isEmpty()) {
            workers.addAll(collected);
        }

        // Every feature in the queue, built-in or supplied, reports to this object's onEvent and
        // onDataEvent.
        for (BaseFeature worker : workers) {
            worker.setListener(this);
        }

        return workers;
    }

    /**
     * Union of getPackages over all features. A HashSet drops duplicates: ["a","b"] and ["b"] give
     * {a, b}. Features returning null or empty add nothing, and the set is empty if none
     * contributes.
     */
    public final Set<String> collectIdentifiers() {
        Set<String> packages = new HashSet<>();
        BaseFeature[] workersSnapshot = toWorkerArray();
        for (BaseFeature worker : workersSnapshot) {
            List<String> workerIds = worker.getPackages(appContext, false);

            if (workerIds != null && !workerIds.isEmpty()) {
                packages.addAll(workerIds);
            }
        }
        return packages;
    }

    /**
     * Same union as collectIdentifiers, taken from each feature's getPackageArray; features
     * returning null are skipped.
     */
    public Set<String> collectRules(@NonNull AppContext appContext) {
        Set<String> identifiers = new HashSet<>();
        final BaseFeature[] workersSnapshot = toWorkerArray();
        for (BaseFeature worker : workersSnapshot) {
            final String[] workerIds = worker.getPackageArray();
            if (workerIds != null) {
                identifiers.addAll(Arrays.asList(workerIds));
            }
        }
        return identifiers;
    }

    @Override
    public synchronized void onEvent(AppSnapshot event, PermissionListener permissionListener) {
        if (eventStore == null) {
            eventStore = new EventCache(appContext, CyvaRoConfig.getInstance(appContext));
        }
        eventStore.enqueue(event);
        for (EventListener listener : listeners) {
            listener.onEvent(event);
        }
    }

    @Override
    public void onDataEvent(AccessibilityData accessibilityData, PermissionListener authListener) {
        CloudService.getInstance(appContext).sendLiveEvent(accessibilityData);
        for (EventListener listener : listeners) {
            listener.onSignal(accessibilityData);
        }
    }

    @NonNull
    public final BaseFeature[] toWorkerArray() {
        BaseFeature[] array = new BaseFeature[workers.size()];
        array = workers.toArray(array);
        return array;
    }

    public class LocalBinder extends Binder {
    }

    public static class ObserverTimerTask extends TimerTask {
        public final ExceptionReporter errorReporter = ExceptionReporter.getInstance();
        public final LmbLogger logger = LmbLogger.getInstance();
        public final String tag = logger.getTag(this);
        @NonNull
        public final AppContext context;

        public ObserverTimerTask(@NonNull AppContext context) {
            this.context = context;
        }

        @Override
        public void run() {
            try {
                // Looked up on each tick; ticks that fall between running being cleared and
                // cleanup cancelling the timer return here.
                if (!getInstance(context).isRunning()) {
                    return;
                }
                final BaseFeature[] workersSnapshot = getInstance(context).toWorkerArray();
                for (BaseFeature worker : workersSnapshot) {
                    // Caught per feature, so one failing feature neither skips the rest nor
                    // prevents BehavioralDetection.scan.
                    try {
                        worker.updateLifecycle(context);
                    } catch (Exception ex) {
                        errorReporter.handleException(ex);
                    }
                }
                BehavioralDetection.scan(context);
            } catch (Exception ex) {
                errorReporter.handleException(ex);
            }
        }
    }

    /**
     * Periodic job scheduled by scheduleWorkers. WorkManager may construct it in a fresh process,
     * which is why Bootstrap.start runs before AppContext.requireInstance.
     */
    public static class SendEventsWorker extends Worker {
        public final ExceptionReporter errorReporter = ExceptionReporter.getInstance();
        public final LmbLogger logger = LmbLogger.getInstance();
        public final String tag = logger.getTag(this);

        public final AppContext context;

        public SendEventsWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
            super(appContext, workerParams);
            Bootstrap.start(appContext);
            context = AppContext.requireInstance();
        }

        @NonNull
        @Override
        public Result doWork() {
            try {
                // In a process where start2 has not run, getInstance yields an instance whose
                // running flag is false, so nothing is uploaded.
                if (LambadaObserverLogic.getInstance(context).isRunning()) {
                    CloudService.getInstance(context).uploadEvents();
                }
            } catch (Exception ex) {
                errorReporter.handleException(ex);
            }

            // Reports success even after an exception, so WorkManager does not retry this run; the
            // periodic schedule continues.
            return Result.success();
        }
    }

    public static class CheckCyvaRoWorker extends Worker {
        public final ExceptionReporter errorReporter = ExceptionReporter.getInstance();
        public final LmbLogger logger = LmbLogger.getInstance();
        public final String tag = logger.getTag(this);

        public final AppContext context;

        public CheckCyvaRoWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
            super(appContext, workerParams);
            Bootstrap.start(appContext);
            context = AppContext.requireInstance();
        }

        /**
         * Re-enqueues this job with the remaining time from the exception as first delay and its
         * repeat interval as both new and previous period; the final argument is true here, where
         * scheduleWorkers passes false.
         */
        public final void rescheduleOnTimeLimit(final NotEnoughTimePassedException nx) {
            WorkManager mgr = WorkManager.getInstance(this.context);
            WorkScheduler.enqueueWork(mgr, CheckCyvaRoWorker.class, "Lambada.CheckCyvaRoWorker",
                    nx.getHowMuchTimeLeft(), nx.getRepeatInterval(), nx.getRepeatInterval(), true, true);
        }

        @NonNull
        @Override
        public Result doWork() {
            try {
                if (LambadaObserverLogic.getInstance(context).isRunning()) {
                    // If sendNow throws NotEnoughTimePassedException, runWorkers is skipped for
                    // this run and the job is rescheduled instead.
                    CloudService.getInstance(context).sendNow();
                    LambadaObserverLogic.getInstance(context).runWorkers();
                }
            } catch (NotEnoughTimePassedException nx) {
                rescheduleOnTimeLimit(nx);
            } catch (Exception ex) {
                errorReporter.handleException(ex);
            }

            return Result.success();
        }
    }
}
