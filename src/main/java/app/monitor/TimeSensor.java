/*
 * Keeps a reference clock and reports wall-clock changes as LMB_GLOBAL_TIME_CHANGED. onSessionEnd
 * sets referenceTime and timeOffset, then registers TimeReceiver on its own HandlerThread for
 * TIME_CHANGED and TIME_TICK; onSessionStart unregisters it and quits the looper. On every
 * broadcast referenceTime becomes system time plus timeOffset and lastTimeMillis is recorded. A
 * TIME_CHANGED broadcast also dispatches the before and after times and recomputes the offset.
 */
package app.monitor;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.util.Pair;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.HashSet;

import app.context.AppContext;
import app.errors.ExceptionReporter;
import app.events2.AppSnapshot;
import app.events2.EventKey;
import app.events2.EventType;
import app.logging.LmbLogger;
import app.support2.Bootstrap;

public class TimeSensor extends BaseFeature {
    public final ExceptionReporter errorReporter; { errorReporter = ExceptionReporter.getInstance(); }
    public final LmbLogger logger; { logger = LmbLogger.getInstance(); }
    /**
     * Field initializers run in textual order, so logger is already assigned when this line runs.
     */
    public final String logTag = logger.getTag(this);
    public static TimeSensor instance;

    public TimeReceiver timeReceiver;
    public ContentResolver contentResolver;
    public Looper handlerLooper;
    /**
     * Estimated true time in milliseconds.
     */
    public long referenceTime;
    /**
     * System time at the previous broadcast; it stays 0 until one arrives.
     */
    public long lastTimeMillis;
    /**
     * referenceTime minus system time, in milliseconds.
     */
    public long timeOffset;

    public TimeSensor() {
        super(new HashSet<>(Collections.singletonList(EventType.LMB_GLOBAL_TIME_CHANGED)));
        markForced();
    }

    @NonNull
    public static synchronized TimeSensor getInstance() {
        if (instance == null) instance = new TimeSensor();
        return instance;
    }

    /**
     * Returns the time and whether it is trusted. readNetworkTime always throws, so with automatic
     * time off the result is system time flagged false.
     */
    public Pair<Long, Boolean> resolveTimeState(AppContext appContext) {
        boolean isAutoTime = isAutoTimeEnabled(appContext);
        // If the automatic time setting is enabled,
        // we can use the device system time.
        if (isAutoTime) return new Pair<>(System.currentTimeMillis(), true);
        try {
            long now = readNetworkTime();
            return new Pair<>(now, true);
        } catch (Exception e) {
            return new Pair<>(System.currentTimeMillis(), false);
        }
    }

    public long readNetworkTime() {
        // Not available; callers fall back to the system clock.
        throw new UnsupportedOperationException();
    }

    public boolean isAutoTimeEnabled(AppContext appContext) {
        // Fetches the resolver lazily and caches it; onSessionStart clears the cache.
        if (contentResolver == null) contentResolver = appContext.getContentResolver();

        // A missing setting reads as 0, so it counts as disabled.
        return Settings.Global.getInt(
                contentResolver,
                Settings.Global.AUTO_TIME,
                0) == 1;
    }

    @Override
    public void onSessionStart(
            AppContext appContext) {
        try {
            // A failure here is logged and reported, and teardown continues.
            appContext.unregisterReceiver(timeReceiver);
        } catch (Exception e) {
            logger.error(logTag, "Failed unregistering timeReceiver: " + e.getMessage());
            errorReporter.handleException(e);
        }
        timeReceiver = null;
        // Quitting the looper lets the handler thread finish.
        if (handlerLooper != null) handlerLooper.quit();
        handlerLooper = null;
        contentResolver = null;
    }

    @Override
    public synchronized void onSessionEnd(
            AppContext appContext) {
        contentResolver = appContext.getContentResolver();
        Pair<Long, Boolean> timeState = resolveTimeState(appContext);
        referenceTime = timeState.first;
        // Both paths of resolveTimeState use system time, so the offset here is about 0.
        timeOffset = referenceTime - System.currentTimeMillis();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIME_TICK);
        timeReceiver = new TimeReceiver();
        // A dedicated thread runs onReceive away from the main thread.
        HandlerThread thread = new HandlerThread("LAMBADA_TIME_SENSOR_HANDLER_THREAD");
        thread.start();
        handlerLooper = thread.getLooper();
        Handler handler = new Handler(handlerLooper);
        appContext.registerCompatReceiverWithPermission(
                timeReceiver, filter, null, handler);
    }

    public class TimeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bootstrap.start(context);
            AppContext appContext = AppContext.requireInstance();
            String action = intent.getAction();
            long currentTime = System.currentTimeMillis();
            if (Intent.ACTION_TIME_CHANGED.equals(action)) {
                // LONG_TIME_BEFORE is 0 if this is the first broadcast received.
                dispatchEvent(new AppSnapshot(EventType.LMB_GLOBAL_TIME_CHANGED, null)
                        .putValue(EventKey.LONG_TIME_BEFORE, lastTimeMillis)
                        .putValue(EventKey.LONG_TIME_AFTER, currentTime) // now
                        .putValue(EventKey.BOOLEAN_TIME_AUTO, isAutoTimeEnabled(appContext)));
                Pair<Long, Boolean> timeState = resolveTimeState(appContext);
                // When the time is untrusted, referenceTime is kept. Example: reference 1000000
                // and the clock is set to 4600000, so the offset becomes -3600000 and the next
                // line yields 1000000 again.
                if (timeState.second) {
                    referenceTime = (long) timeState.first;
                }
                timeOffset = referenceTime - currentTime;
            }
            // On ticks this advances referenceTime in step with system time while keeping the
            // offset.
            referenceTime = currentTime + timeOffset;
            lastTimeMillis = currentTime;
        }
    }
}
