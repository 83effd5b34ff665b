package app.config;

import android.os.SystemClock;

import analytics.results.TimedResult;

/**
 * A cloud answer that may be cached: whether it is silent and how long (ttl_sec) it stays valid
 * from when it was received. A silent answer is not acted on, so it is not acknowledged.
 */
public class BaseConfig implements TimedResult {
    private final boolean silent;
    private final int ttlSec;
    private final long receivedAt;

    public BaseConfig(boolean silent, int ttlSec) {
        this.silent = silent;
        this.ttlSec = ttlSec;
        this.receivedAt = SystemClock.elapsedRealtime();
    }

    public boolean isSilent() {
        return silent;
    }

    public int getTtlSec() {
        return ttlSec;
    }

    @Override
    public boolean isAcknowledged() {
        return !silent;
    }

    public boolean isExpired() {
        return SystemClock.elapsedRealtime() - receivedAt > ttlSec * 1000L;
    }
}
