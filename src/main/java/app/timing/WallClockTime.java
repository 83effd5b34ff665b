/*
 * Timestamp from System.currentTimeMillis(): epoch milliseconds that jump whenever the device
 * clock is changed.
 */
package app.timing;

public class WallClockTime extends TimeStamp {
    public WallClockTime(long j) {
        super(j);
    }

    public WallClockTime() {
        this(System.currentTimeMillis());
    }
}
