/*
 * Collects report hits as JSON strings in a set persisted under "app_rep_hits_set_to_send",
 * together with three counters, and posts them in one DeviceStatsEvent. sendIfDue is the entry
 * point. It needs connectivity, lets one sender through at a time via sendLock and, after the
 * first send, enforces a 12-hour gap. buildPayload snapshots and clears the hits, and postPayload
 * sends them and feeds any reply to CyvaRoConfig. lastSendTime moves only when a reply arrives,
 * and sendIfDue uses that to put unsent hits back.
 */
package gplay.control;

import android.content.SharedPreferences;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.bd.android.shared.BDUtils;
import com.lantavia.lambada.gplay.cs.GooglePlayTooEarlyException;
import com.lantavia.lambada.shared.cloudcom.InternetConnectionException;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;

import analytics.events.DeviceStatsEvent;
import app.cloud3.CloudClient;
import app.context.AppContext;
import app.errors.ExceptionReporter;
import app.json.shim.CloudResponse;
import app.logging.LmbLogger;
import cloud.CloudTags;

public class ReportSender {
    public static ReportSender instance = null;

    public final AppContext context;
    public final CyvaRoConfig cyvaRo;
    public final ExceptionReporter errorReporter;
    public final LmbLogger loggerFactory;

    /**
     * Assigned both by this static initializer and again in every constructor.
     */
    public static String logTag = LmbLogger.getInstance().getTag(ReportSender.class);

    /**
     * Skips the time check on this instance's first send; it turns false once postPayload returns
     * without throwing, even when no reply came.
     */
    public boolean firstRun;
    /**
     * In-memory mirror of the persisted set, loaded at construction and replaced wholesale by
     * clearHits.
     */
    public HashSet<String> hitsToSend;
    /**
     * Not persisted and never reset by a send, so every payload carries the last values given to
     * setCounters.
     */
    public long appHits, labHits, devHits;

    /**
     * The methods that take these locks are also synchronized on this, so both the monitor on this
     * and the inner lock are held.
     */
    public final Object hitsLock = new Object();
    public final Object countersLock = new Object();

    /**
     * Used with tryLock so that a concurrent caller returns at once rather than waiting.
     */
    public final ReentrantLock sendLock = new ReentrantLock();
    /**
     * Static and read from elapsedRealtime, the milliseconds since boot; it stays 0 until a reply
     * arrives.
     */
    public static long lastSendTime = 0;

    public ReportSender(@NonNull AppContext context) {
        this.context = context;
        this.cyvaRo = CyvaRoConfig.getInstance(context);
        this.errorReporter = ExceptionReporter.getInstance();
        this.loggerFactory = LmbLogger.getInstance();

        logTag = loggerFactory.getTag(ReportSender.class);

        firstRun = true;
        appHits = labHits = devHits = 0;

        SharedPreferences prefs = context.getPreferences("app_rep_hits_set_to_send");
        hitsToSend = loadHitSet(prefs, "HITS_SET", new HashSet<>());
    }

    public static ReportSender getInstance(@NonNull AppContext context) {
        if (instance == null) {
            instance = new ReportSender(context);
        }
        return instance;
    }

    /**
     * Overwrites all three counters together rather than adding to them.
     */
    public synchronized void setCounters(long appHits, long labHits, long devHits) {
        synchronized (countersLock) {
            this.appHits = appHits;
            this.labHits = labHits;
            this.devHits = devHits;
        }
    }

    /**
     * Identical hit strings are stored once, and the whole set is rewritten to preferences on each
     * call.
     */
    public synchronized void addHit(@NonNull String hitJson) {
        synchronized (hitsLock) {
            hitsToSend.add(hitJson);

            SharedPreferences prefs = context.getPreferences("app_rep_hits_set_to_send");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet("HITS_SET", hitsToSend);
            editor.apply();
        }
    }

    /**
     * Copies the hit strings into a JSONArray, clears them, then reads the counters under their
     * own lock. The counters go to DeviceStatsEvent in the order app, dev, lab.
     */
    @NonNull
    public final DeviceStatsEvent buildPayload() {
        JSONArray hits = new JSONArray();

        synchronized (this) {
            synchronized (hitsLock) {
                if (!hitsToSend.isEmpty()) {
                    for (String json : hitsToSend) {
                        hits.put(json);
                    }
                }
            }

            // Clearing happens before the post; sendIfDue puts the hits back if the post gets no
            // response.
            clearHits();
        }

        long app, lab, dev;

        synchronized(countersLock){
            app = appHits;
            lab = labHits;
            dev = devHits;
        }

        return new DeviceStatsEvent(context, hits, app, dev, lab);
    }

    /**
     * Always true; postPayload passes it to CloudClient.getInstance.
     */
    public static boolean shouldVerifyTls() {
        return true;
    }

    /**
     * Persisting the empty set means a restart after this point loads no hits.
     */
    public final synchronized void clearHits() {
        synchronized (hitsLock) {
            hitsToSend = new HashSet<>();

            SharedPreferences prefs = context.getPreferences("app_rep_hits_set_to_send");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet("HITS_SET", hitsToSend);
            editor.apply();
        }
    }

    /**
     * Returns silently when the device is offline or another send holds sendLock. It throws
     * GooglePlayTooEarlyException when the gap is too short, and the finally block still releases
     * the lock.
     */
    public void sendIfDue() throws GooglePlayTooEarlyException {
        if (!BDUtils.isInternetOn(context)) {
            return;
        }

        if (!sendLock.tryLock()) {
            return;
        }

        try {
            // elapsedRealtime is unaffected by wall-clock changes and is the same clock that
            // postPayload stamps into lastSendTime.
            long nowMs = SystemClock.elapsedRealtime();

            if (!firstRun) {
                long sinceLast = nowMs - lastSendTime;
                long interval =  12L * 60L * 60L * 1_000L;

                // A gap equal to the interval still counts as too early. With lastSendTime
                // 1,000,000 and now 2,000,000, the first argument (time left) is 42,200,000.
                if (sinceLast <= interval) {
                    throw new GooglePlayTooEarlyException(lastSendTime + interval - nowMs,interval);
                }
            }

            DeviceStatsEvent payload;
            HashSet<String> sent;
            // The copy and the clear happen under the same monitor, so no addHit can run between
            // them and be lost from the snapshot.
            synchronized (this) {
                sent = new HashSet<>(hitsToSend);
                payload = buildPayload();
            }
            // If lastSendTime is unchanged, no reply came. For example, sentBefore is 5,000 and
            // the post returns null, so the value stays 5,000 and every snapshot hit is added
            // back, merging with hits that arrived meanwhile.
            long sentBefore = lastSendTime;
            postPayload(payload);
            if (lastSendTime == sentBefore) {
                for (String hit : sent) {
                    addHit(hit);
                }
            }

            firstRun = false;

        } finally {
            sendLock.unlock();
        }
    }

    /**
     * Copies the loaded set into a new HashSet; on an exception it reports it and returns the
     * caller's defaultSet object itself.
     */
    public final HashSet<String> loadHitSet(@NonNull SharedPreferences prefs, @NonNull String prefKey, @NonNull HashSet<String> defaultSet) {
        try {
            Set<String> loaded = prefs.getStringSet(prefKey, defaultSet);
            return new HashSet<>(loaded);
        } catch (Exception exception) {
            errorReporter.handleException(exception);
        }
        return defaultSet;
    }

    /**
     * A non-null reply is applied to CyvaRoConfig and stamps lastSendTime, while a null reply
     * changes nothing. InternetConnectionException is swallowed, and any other exception
     * propagates to sendIfDue.
     */
    public final void postPayload(@NonNull DeviceStatsEvent payload) {
        CloudClient client = CloudClient.getInstance(context,
                context.getString(com.bd.android.shared.R.string.NIMBUS_AM_TARGET),
                shouldVerifyTls()
        );

        try {
            CloudResponse response = client.sendWithFallback(CloudTags.appRepControlTag, payload, false);

            if (response != null) {
                cyvaRo.applyServerControl(response);
                lastSendTime = SystemClock.elapsedRealtime();
            }

        } catch (InternetConnectionException ignored) {
            // nothing is sent without a connection
        }
    }
}
