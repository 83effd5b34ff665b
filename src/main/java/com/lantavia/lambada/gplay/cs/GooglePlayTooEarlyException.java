package com.lantavia.lambada.gplay.cs;

/**
 * Thrown when the Play-Store control report is asked for before its interval has passed.
 */
public class GooglePlayTooEarlyException extends Exception {
    private final long howMuchTimeLeft;
    private final long repeatIntervals;

    public GooglePlayTooEarlyException(long howMuchTimeLeft, long repeatIntervals) {
        super("Too early: " + howMuchTimeLeft + " ms left of " + repeatIntervals + " ms");
        this.howMuchTimeLeft = howMuchTimeLeft;
        this.repeatIntervals = repeatIntervals;
    }

    public long getHowMuchTimeLeft() {
        return howMuchTimeLeft;
    }

    public long getRepeatIntervals() {
        return repeatIntervals;
    }
}
