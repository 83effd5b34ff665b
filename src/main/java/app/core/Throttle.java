/*
 * Limits how often an action runs by comparing elapsed real time against the time stored by
 * markNow.
 */
package app.core;

import android.os.SystemClock;

public class Throttle {

    public final long intervalMs;
    public long lastTime = 0;

    public Throttle() {
        this(1000);
    }

    public Throttle(long intervalMs) {
        this.intervalMs = intervalMs;
    }

    public long now() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Doesn't update lastTime; callers call markNow after acting. With a 1000 ms interval and
     * markNow at 5000, a check at 5600 is throttled and one at 6000 is not.
     */
    public synchronized boolean isThrottled() {
        return (now() - lastTime) < intervalMs;
    }

    public synchronized void markNow() {
        lastTime = now();
    }
}
