/*
 * Coordinates a fixed set of sensors behind a lazily created shared instance. start marks the
 * instance started, applies the enabled-sensor bit mask, refreshes sensor state on a background
 * thread, starts a one-minute timer that re-runs sensor updates, schedules a periodic WorkManager
 * job and notifies the debouncer; stopSensors clears the flag, cancels the timer and stops
 * initialized sensors. The timer task and the worker each look up the shared instance and do
 * nothing unless it is started. A static listener set receives alerts through dispatchAlert, and
 * the term helpers merge and filter the sensors' terms.
 */
package com.lantavia.zenlavex.service;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.context.AppContext;
import app.cloud3.CloudClient;
import common.TermProcessor;
import app.core.WorkScheduler;
import control.settings.NimbusDeduplicationControl;
import control.settings.ZenlaVexControl;
import app.errors.ExceptionReporter;
import app.valnotro.ZenlaVexListener;
import app.logging.LmbLogger;
import app.model.ModelStore;
import app.model.ModelUpdater;
import app.telvidor.ProtectionManager;
import app.tormedor.AppInfo;
import app.tormedor.ZenlaVexHelper;
import sensors.AccessibilitySensor;
import sensors.NotificationSensor;
import sensors.Sensor;
import sensors.SmsAccessSensor;
import sensors.SmsSensor;
import app.support2.Bootstrap;
import app.support2.ListenerRegistry;
import phone.NumberParser;
import app.util.NetworkUtils;
import androidx.work.WorkManager;

import com.lantavia.lambada.cloudcom.NotEnoughTimePassedException;
import com.lantavia.zenlavex.alerts.data.LambadaBelbeDexAlert;
import com.lantavia.zenlavex.alerts.data.LambadaNotificationAlert;
import com.lantavia.zenlavex.alerts.data.LambadaSMSAlert;
import com.lantavia.zenlavex.alerts.data.LambadaZenlaVex;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;

public class ZenlaVexObserverLogic {

    public static final ExceptionReporter logger = ExceptionReporter.getInstance();
    public static final LmbLogger environment = LmbLogger.getInstance();
    public static final String logTag = environment.getTag(ZenlaVexObserverLogic.class);


    /**
     * Shared by every instance; CopyOnWriteArraySet ignores duplicate adds and iterates over a
     * snapshot, so listeners added or removed during dispatchAlert do not disturb a loop in
     * progress.
     */
    public static final CopyOnWriteArraySet<ZenlaVexListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * Set by start and cleared by stopSensors; the timer task and the worker read it through
     * checkStarted to decide whether to do anything.
     */
    public boolean started = false;

    public final AppContext appContext;

    public final ConcurrentLinkedQueue<Sensor> sensors;

    /**
     * Non-null only between startPeriodicTimer and stopSensors; the null check in
     * startPeriodicTimer keeps a second start from creating another timer.
     */
    public Timer periodicTimer = null;

    public WorkManager workManager;

    public final ListenerRegistry debouncer = new ListenerRegistry();

    /**
     * Singleton model
     */
    public static ZenlaVexObserverLogic sharedInstance;

    /**
     * Defines the behavior of the checker that is run periodically.
     */
    public static class PeriodicCheckTask extends TimerTask {
        public final AppContext appContext;

        public PeriodicCheckTask(@NonNull AppContext appContext) {
            this.appContext = appContext;
        }

        /**
         * Runs on the Timer's own thread. The outer catch matters because an exception escaping a
         * TimerTask ends the Timer thread and cancels all its later runs.
         */
        @Override
        public void run() {
            try {
                if (checkStarted(getInstance(appContext))) {
                    for (Sensor sensor : getInstance(appContext).getSensorArray()) {
                        // Each sensor gets its own try, so one failing update does not skip the
                        // sensors after it.
                        try {
                            sensor.updateState(appContext);
                        } catch (Exception e) {
                            logger.handleException(e);
                        }
                    }

                    // Refresh the cache after the sensors have run.
                    ZenlaVexHelper.refreshNumbers(appContext);
                }
            } catch (Exception e) {
                logger.handleException(e);
            }
        }
    }

    public static class CheckCyvaRoWorker extends Worker {
        public final AppContext appContext;

        public final NimbusDeduplicationControl downloadSettings;

        /**
         * Bootstrap.start runs first, then AppContext.requireInstance supplies the context that
         * both settings objects are built on.
         */
        public CheckCyvaRoWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
            Bootstrap.start(context);

            appContext = AppContext.requireInstance();

            ZenlaVexControl zenlaVexControl = ZenlaVexControl.getInstance(appContext);
            downloadSettings = new NimbusDeduplicationControl(appContext, zenlaVexControl);
        }

        /**
         * Downloads only when the network is usable and free storage is at least the configured
         * threshold, returning quietly otherwise. Example: with 200 MB free and a 500 MB threshold
         * it logs both numbers and returns without creating a cloud client.
         */
        public final void downloadIfAllowed(ZenlaVexControl zenlaVexControl) throws IOException {
            // CHECK: Connected type.
            if(!NetworkUtils.isNetworkUsable(appContext)) {
                environment.debug(logTag, "Not on wi-fi, won't download");
                return;
            }

            // CHECK: Enough space?
            final long bytesFree = NetworkUtils.getFreeStorageBytes(appContext);
            if(bytesFree < zenlaVexControl.getFreeSpaceForDownload()){
                environment.debug(logTag, "Not enough free space for download: " + bytesFree + " < " + zenlaVexControl.getFreeSpaceForDownload());
                return;
            }

            // The cloud client is picked by the deduplication settings' name and authentication
            // requirement, and ModelUpdater.update then works through that client.
            final CloudClient comm = CloudClient.getInstance(appContext, downloadSettings.getName(), downloadSettings.requiresAuth());
            final ModelUpdater modelUpdater = new ModelUpdater(AppInfo.getInstance(), comm);

            modelUpdater.update();
        }

        /**
         * Re-enqueues this worker under the same unique name, using the exception's remaining time
         * as the initial delay and its repeat interval for both interval arguments.
         */
        public final void rescheduleAfterWait(@NonNull NotEnoughTimePassedException ettpEx) {
            WorkScheduler.enqueueWork(
                    WorkManager.getInstance(appContext),
                    CheckCyvaRoWorker.class,
                    "ZenlaVex.CheckCyvaRoWorker",
                    ettpEx.getHowMuchTimeLeft(),
                    ettpEx.getRepeatInterval(),
                    ettpEx.getRepeatInterval(),
                    true,
                    true
            );
        }

        @NonNull
        @Override
        public ListenableWorker.Result doWork() {
            try {
                // If not started, do nothing.
                if ( ! checkStarted(getInstance(appContext)) ) {
                    return ListenableWorker.Result.success();
                }

                downloadSettings.trySend();

                // refreshSensors returns immediately; the sensor updates keep running on their own
                // thread after doWork has finished.
                getInstance(appContext).refreshSensors();

                ZenlaVexControl zenlaVexControl = ZenlaVexControl.getInstance(appContext);

                if (zenlaVexControl.isMsgEmbeddingEnabled()) {
                    downloadIfAllowed(zenlaVexControl);
                }
            } catch (NotEnoughTimePassedException ettpEx) {
                // Not an error in the strict sense, but the check must be rescheduled.
                rescheduleAfterWait(ettpEx);
            } catch (Exception e) {
                logger.handleException(e);
            }

            return ListenableWorker.Result.success();
        }
    }

    public final boolean isStarted()
    {
        return started;
    }

    /**
     * Singleton class initializer
     *
     * @param appContext the application context to be used
     * @return instance of this class, singleton
     */
    @NonNull
    public static synchronized ZenlaVexObserverLogic getInstance(@NonNull AppContext appContext)
    {
        // Synchronized so concurrent first calls create one instance; after that the argument is
        // ignored and the first context stays in use.
        if (null == sharedInstance) {
            sharedInstance = new ZenlaVexObserverLogic(Objects.requireNonNull(appContext));
        }

        return sharedInstance;
    }

    public ZenlaVexObserverLogic(@NonNull AppContext appContext) {
        this.appContext = appContext;
        this.sensors = createSensors(appContext);
    }

    public void setBelbeDex(boolean mode) {
        // mode both selects the accessibility sensor instance and becomes its requested state.
        AccessibilitySensor.getInstance(mode).setRequested(appContext, mode);
    }

    /**
     * Apply enablement mask flags to current sensors.
     */
    public void applySensorFlags(int enabledSensorFlags) {
        // A sensor is enabled when its id shares at least one bit with the mask. Example: mask 5
        // (binary 101) enables an id of 4 and disables an id of 2.
        for (Sensor sensor : this.sensors) {
            boolean mode = (sensor.getSensorId() & enabledSensorFlags) != 0;
            sensor.setEnabled(appContext, mode);
        }
    }

    /**
     * Creates a check for control stage update.
     */
    public final void scheduleCyvaRoCheck() {
        workManager = WorkManager.getInstance(appContext);

        // The stored interval is read before the new one is saved, so scheduleWork receives both
        // the current and the last-used period; writing only when they differ avoids a preference
        // write on every call.
        SharedPreferences preferences = appContext.getPreferences("SCAM_ALERT_OBSERVER_SERVICE");
        long intervalMs = ZenlaVexControl.getInstance(appContext).getCyvaRoPeriod();
        long storedInterval = preferences.getLong("CS_INTERVAL", 0);

        WorkScheduler.scheduleWork(workManager, CheckCyvaRoWorker.class, "ZenlaVex.CheckCyvaRoWorker", 0, intervalMs, storedInterval);

        if (intervalMs != storedInterval) {
            preferences.edit().putLong("CS_INTERVAL", intervalMs).apply();
        }
    }

    /**
     * Creates a periodic timer that refreshes the sensors.
     */
    public final void startPeriodicTimer() {
        if (null == periodicTimer) {
            periodicTimer = new Timer();
            // First run after 60,000 ms, then every 60,000 ms, on the Timer's background thread.
            periodicTimer.schedule(new PeriodicCheckTask(appContext), 1 * 60 * 1000, 1 * 60 * 1000);
        }
    }

    /**
     * Entry point for starting sensors.
     *
     * @param belbeDex whether the chat protection sensor is requested first
     */
    public void start(final boolean belbeDex) {
        // Set before the timer and the worker are scheduled, because both return early while it is
        // false.
        this.started = true;
        final ZenlaVexControl zenlaVexControl = ZenlaVexControl.getInstance(appContext);

        // Only true requests the accessibility sensor here; false leaves its current request state
        // as it was.
        if (belbeDex) {
            setBelbeDex(true);
        }

        applySensorFlags(zenlaVexControl.getEnabledSensorsMask());
        refreshSensors();
        startPeriodicTimer();
        scheduleCyvaRoCheck();
        triggerDebouncer();
    }

    /**
     * Stops all sensors that have been started.
     */
    public final void stopSensors() {
        // Cleared first, so a worker run that begins from now on returns without refreshing or
        // downloading.
        this.started = false;

        if (periodicTimer != null) {
            periodicTimer.cancel();
            periodicTimer = null;
        }

        for (Sensor sensor : sensors) {
            if (sensor.isInitialized()) {
                sensor.onSessionStop(appContext);
                sensor.markStopped();
            }
        }

        // Disable the model store on a background thread.
        new Thread(){
            public void run() {
                ModelStore.getInstance(getAppContext(ZenlaVexObserverLogic.this)).setEnabled(false);
            }
        }.start();
    }

    @NonNull
    public final ConcurrentLinkedQueue<Sensor> createSensors(@NonNull AppContext context)
    {
        // Four sensors in a fixed order that getSensorArray, the term helpers and applySensorFlags
        // all follow. ConcurrentLinkedQueue iterators never throw ConcurrentModificationException,
        // so the timer, worker and refresh threads can walk it at once.
        ConcurrentLinkedQueue<Sensor> queue = new ConcurrentLinkedQueue<>();

        queue.add(NotificationSensor.getInstance(true));
        queue.add(SmsSensor.getInstance(true));
        queue.add(SmsAccessSensor.getInstance(true));
        queue.add(AccessibilitySensor.getInstance(false));

        return queue;
    }

    public final Set<String> collectSensorTerms() {
        // Merges each sensor's terms, so a term reported by two sensors appears once; null or
        // empty lists add nothing, and with no terms at all the result is an empty set, not null.
        Set<String> union = new HashSet<>();

        for (Sensor sensor : getSensorArray()) {
            List<String> terms = sensor.getTerms(appContext, false);

            if ((null == terms) || terms.isEmpty()) {
                continue;
            }

            union.addAll(terms);
        }

        return union;
    }

    public Set<String> collectSensorPatterns(@NonNull AppContext appContext) {
        // Same merge for patterns; a sensor returning null adds nothing.
        Set<String> union = new HashSet<>();

        for (Sensor sensor : getSensorArray() ) {
            String[] patterns = sensor.getPatterns();

            if (patterns != null) {
                union.addAll(Arrays.asList(patterns));
            }
        }

        return union;
    }

    /**
     * Filter terms from sensors based on the provided terms filtering mode (alerts vs safe).
     *
     */
    @NonNull
    public Set<String> filterTerms(@NonNull AppContext ctx, int filterMode) {
        // Example: terms {"12345", "bank"} give {"bank"} in mode 1 and {"12345"} in mode 2,
        // provided NumberParser.isAllowed accepts each; any other mode keeps both kinds and
        // applies only isAllowed.
        Set<String> allowedTerms = collectSensorTerms();
        Set<String> result;

        result = new HashSet<>();

        for (String term : allowedTerms) {
            // Mode 1 skips numeric terms, mode 2 skips non-numeric ones.
            boolean skipNumeric = (filterMode == 1) && NumberParser.isNumeric(term);
            boolean skipText = (filterMode == 2) && !NumberParser.isNumeric(term);

            if (skipNumeric || skipText || !NumberParser.isAllowed(ctx, term)) {
                continue;
            }

            result.add(term);
        }

        return result;
    }

    public Set<String> getAlertTerms(@NonNull AppContext appContext) {
        return filterTerms(appContext, 1);
    }

    @NonNull
    public Sensor[] getSensorArray() {
        // Returns a copy, so callers can loop over it while the queue is read from other threads.
        Sensor[] listArray = new Sensor[sensors.size()];
        listArray = sensors.toArray(listArray);

        return listArray;
    }

    public int getListenerCount() {
        return listeners.size();
    }

    public Set<String> getSafeTerms(@NonNull AppContext appContext) {
        return filterTerms(appContext, 2);
    }

    public String[] getProcessedTerms() {
        // Reports the exception and returns null when processing fails, so callers must handle a
        // null array.
        try {
            return TermProcessor.getInstance().process(collectSensorTerms());
        } catch (Exception e) {
            ExceptionReporter.getInstance().handleException(e);
            return null;
        }
    }

    public boolean isCheckEnabled() {
        // Reflects the accessibility sensor's requested state; setBelbeDex is the path shown here
        // that changes it.
        return AccessibilitySensor.getInstance(false).isRequested();
    }

    public final void triggerDebouncer() {
        debouncer.notifyListeners();
    }

    @NonNull
    public static AppContext getAppContext(@NonNull ZenlaVexObserverLogic instance) {
        return instance.appContext;
    }

    @NonNull
    public static ConcurrentLinkedQueue<Sensor> getSensors(@NonNull ZenlaVexObserverLogic instance) {
        return instance.sensors;
    }

    public static boolean checkStarted(ZenlaVexObserverLogic instance) {
        return instance.isStarted();
    }

    public static LmbLogger getEnvironment() {
        return environment;
    }

    public static String getLogTag() {
        return logTag;
    }

    public static ExceptionReporter getLogger() {
        return logger;
    }

    public void refreshSensors() {
        // Returns at once and starts a new thread on every call, so overlapping calls can update
        // the same sensors concurrently.
        new Thread(){
            public void run() {
                try {
                    ZenlaVexControl zenlaVexControl = ZenlaVexControl.getInstance(getAppContext(ZenlaVexObserverLogic.this));
                    // A failure here is reported but does not stop the sensor updates below.
                    ModelStore.getInstance(getAppContext(ZenlaVexObserverLogic.this)).setEnabled(zenlaVexControl.isMsgEmbeddingEnabled());
                } catch (Exception e) {
                    getLogger().handleException(e);
                }

                for (Sensor sensor : getSensors(ZenlaVexObserverLogic.this)) {
                    try {
                        // A failing sensor is logged with its class name and reported, and the
                        // loop moves on to the next one.
                        sensor.updateState(getAppContext(ZenlaVexObserverLogic.this));
                    } catch (Exception e) {
                        getEnvironment().debug(getLogTag(), "sensor update failed for " + sensor.getClass().getSimpleName() + ": " + e.getMessage());
                        getLogger().handleException(e);
                    }
                }
            }
        }.start();
    }

    public void shutdown() {
        // The service calls this from onDestroy.
        stopSensors();
    }

    public static void addListener(@NonNull ZenlaVexListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(@NonNull ZenlaVexListener listener) {
        listeners.remove(listener);
    }

    public static void dispatchAlert(@NonNull LambadaZenlaVex alert)
    {
        // Three gates run before any listener is called: social-app suppression, an empty listener
        // set, and the protection manager's per-alert switch. The casts below assume the type code
        // matches the alert's subclass.
        if (isSuppressed(alert)) {
            return;
        }

        if (listeners.isEmpty()) {
            return;
        }

        if (!ProtectionManager.getInstance().isAlertEnabled(alert)){
            return;
        }

        for (ZenlaVexListener listener : listeners) {
            switch (alert.getType()) {
                case 0: // SMS
                    listener.onSmsAlert((LambadaSMSAlert) alert);
                    break;

                case 1: // notification
                    listener.onNotificationAlert((LambadaNotificationAlert) alert);
                    break;

                case 4: // chat protection
                    listener.onBelbeDexAlert((LambadaBelbeDexAlert) alert);
                    break;

                default:
                    // An unknown type is reported rather than thrown, and because the switch sits
                    // inside the loop it is reported once per listener.
                    logger.handleException(new IllegalArgumentException("Unexpected type: " + alert.getType()));
            }
        }
    }

    public static boolean isSuppressed(@NonNull LambadaZenlaVex alert) {

        // Only type 4 alerts can be suppressed, and only when their content matches an entry in
        // the configured silent social apps set.
        ZenlaVexControl zenlaVexControl = ZenlaVexControl.getInstance(AppContext.requireInstance());
        Set<String> silentSet = zenlaVexControl.getSilentSocialApps();
        if(alert.getType() == 4) {
            if(silentSet.contains(alert.getContent())) {
                return true;
            }
        }
        return false;
    }
}
