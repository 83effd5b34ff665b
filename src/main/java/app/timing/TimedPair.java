/*
 * Pairs a wall-clock reading with an elapsed-since-boot reading. The no-argument constructor
 * captures both at construction, wall clock first, so the two are taken a moment apart rather than
 * at the same instant.
 */
package app.timing;

import android.util.Pair;

import androidx.annotation.NonNull;

import java.util.Objects;

public class TimedPair extends Pair<WallClockTime, ElapsedTime> {
    public TimedPair() {
        this(new WallClockTime(), new ElapsedTime());
    }

    @NonNull
    public ElapsedTime getElapsed() {
        return this.second;
    }

    @NonNull
    public WallClockTime getWallClock() {
        return this.first;
    }

    public TimedPair(@NonNull WallClockTime wallClockTime, @NonNull ElapsedTime elapsedTime) {
        // Rejecting nulls here backs the @NonNull getters, because android.util.Pair keeps first
        // and second in final fields that cannot change later.
        super(Objects.requireNonNull(wallClockTime), Objects.requireNonNull(elapsedTime));
    }
}
