/*
 * Timestamp taken from SystemClock.elapsedRealtime(): milliseconds since boot, counting deep
 * sleep, and unaffected by changes to the wall clock.
 */
package app.timing;

import android.os.SystemClock;

public class ElapsedTime extends TimeStamp {
    public ElapsedTime(long j) {
        super(j);
    }

    public ElapsedTime() {
        this(SystemClock.elapsedRealtime());
    }
}
