/*
 * Immutable long value that subclasses fill from different clocks. Equality needs the same
 * concrete class and the same value, so readings from different clocks never compare equal.
 */
package app.timing;

import androidx.annotation.NonNull;

public abstract class TimeStamp {
    public final long timestamp;

    public TimeStamp(long j) {
        this.timestamp = j;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing getClass rather than using instanceof keeps equals symmetric across
        // subclasses: new ElapsedTime(5) and new WallClockTime(5) are unequal.
        return obj != null && getClass() == obj.getClass() && getTimestamp() == ((TimeStamp) obj).getTimestamp();
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since equal timestamps give equal Long hash codes.
        return Long.valueOf(this.timestamp).hashCode();
    }

    @Override
    @NonNull
    public String toString() {
        return Long.toString(this.timestamp);
    }
}
