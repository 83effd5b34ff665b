/*
 * Base for cloud requests that are sent no more often than a per-subclass interval. trySend checks
 * connectivity and takes the lock without waiting. It sends when the device has rebooted since the
 * last success, or when more than three quarters of getMinInterval has passed, and otherwise
 * throws NotEnoughTimePassedException. sendRequest builds a CloudClient from getName and
 * requiresAuth, sends the payload with the subclass parser, passes a decoded response to
 * handleResponse, and then records the boot count and elapsed time through saveState. These two
 * values persist in the preferences chosen by getStorageKey.
 */
package control;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.bd.android.shared.BDUtils;
import com.lantavia.lambada.shared.cloudcom.InternetConnectionException;
import com.lantavia.lambada.cloudcom.NotEnoughTimePassedException;

import app.cloud3.CloudClient;
import app.cloud3.PathEntry;
import app.cloud3.RequestPayload;
import app.context.AppContext;
import app.context.SafePreferences;
import app.core.Environment2;
import app.json.shim.CloudResponse;
import app.logging.LmbLogger;

import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public abstract class PeriodicRequest {
    private static final String CONTROL_STAGE_BOOT_COUNT_KEY = "CONTROL_STAGE_BOOT_COUNT_KEY";
    private static final String CONTROL_STAGE_LAST_TIME_KEY = "CONTROL_STAGE_LAST_TIME_KEY";

    public final ReentrantLock lock = new ReentrantLock();
    public final String tag;
    public final LmbLogger log = LmbLogger.getInstance();

    public long lastTime;
    public long bootCount;

    public final AppContext context;
    public final SafePreferences storage;


    public PeriodicRequest(@NonNull AppContext context) {
        this.tag = this.log.getTag(this);
        this.context = context;
        // getStorageKey is called while the superclass constructor runs, so a subclass must not
        // base it on its own instance fields, which are not yet set at that point.
        this.storage = context.getPreferences(getStorageKey());
        // The last run saved by saveState, so the interval holds across process restarts.
        this.bootCount = storage.getLong(CONTROL_STAGE_BOOT_COUNT_KEY, 0L);
        this.lastTime = storage.getLong(CONTROL_STAGE_LAST_TIME_KEY, 0L);
    }

    /**
     * Allows a run a quarter interval early. For example, with minTime 60000 the limit is 45000,
     * so a gap of 50000 passes and a gap of 40000 does not.
     */
    public final boolean hasEnoughTimePassed(long now, long minTime) {
        return (double) (now - lastTime) > 0.75 * (double) minTime;
    }

    /**
     * elapsedRealtime restarts at each boot, so after a reboot a saved lastTime cannot be compared
     * with now. A changed boot count therefore forces a send.
     */
    public final boolean isBootCountChanged() {
        return bootCount != Environment2.requireInstance().getBootCount();
    }

    public void trySend() throws NotEnoughTimePassedException {
        if (!BDUtils.isInternetOn(context)) {
            log.error(tag, "No internet, won't send request");
            return;
        }

        // A call made while another thread is sending returns at once, with no exception and no
        // send.
        if (!lock.tryLock()) {
            return;
        }

        try {
            long now = SystemClock.elapsedRealtime();
            long minTime = getMinInterval();

            if (isBootCountChanged() || hasEnoughTimePassed(now, minTime)) {
                sendRequest(buildRequest());
            } else {
                // This is the time still left to a full interval. For example, with lastTime
                // 10000, now 30000 and minTime 60000 the value is 40000.
                long timePassed = lastTime + minTime - now;
                throw new NotEnoughTimePassedException(timePassed, minTime);
            }
        } finally {
            lock.unlock();
        }
    }

    public final void sendRequest(@NonNull RequestPayload payload) {
        CloudClient client = CloudClient.getInstance(context, getName(), requiresAuth());

        try {
            log.debug(tag, "Sending request");

            CloudResponse cloudResponse = client.sendWithFallback(getParser(), payload, isRequestEnabled());
            if (cloudResponse == null) {
                log.error(tag, "Failed decoding response");
            } else {
                log.debug(tag, "Received response");

                handleResponse(cloudResponse);
                // State is saved only after a decoded response has been handled. A null response
                // or a connection failure leaves lastTime unchanged, so the next trySend may send
                // again.
                saveState(Environment2.requireInstance().getBootCount(), SystemClock.elapsedRealtime());
            }
        } catch (InternetConnectionException icex) {
            log.error(tag, "No internet, couldn't send request");
        }
    }

    public final void saveState(long bootCount, long lastTime) {
        this.bootCount = bootCount;
        this.lastTime = lastTime;

        storage.edit()
                .putLong(CONTROL_STAGE_BOOT_COUNT_KEY, this.bootCount)
                .putLong(CONTROL_STAGE_LAST_TIME_KEY, this.lastTime)
                .apply();
    }

    @NonNull
    public abstract RequestPayload buildRequest();

    public abstract long getMinInterval();

    public abstract boolean requiresAuth();

    @NonNull
    public abstract String getName();

    public abstract String getStorageKey();

    public abstract void handleResponse(JSONObject json);

    @NonNull
    public abstract PathEntry getParser();

    /**
     * Forwarded to sendWithFallback on every send. Subclasses override it to pass false.
     */
    public boolean isRequestEnabled() {
        return true;
    }
}
