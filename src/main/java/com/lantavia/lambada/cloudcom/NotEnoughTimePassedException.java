package com.lantavia.lambada.cloudcom;

/**
 * Thrown by a throttled request that is asked to send before its interval has passed. It carries
 * the time left until it may send and the interval, both in milliseconds.
 */
public class NotEnoughTimePassedException extends Exception {
    private final long howMuchTimeLeft;
    private final long repeatInterval;

    public NotEnoughTimePassedException(long howMuchTimeLeft, long repeatInterval) {
        super("Not enough time passed: " + howMuchTimeLeft + " ms left of " + repeatInterval + " ms");
        this.howMuchTimeLeft = howMuchTimeLeft;
        this.repeatInterval = repeatInterval;
    }

    public long getHowMuchTimeLeft() {
        return howMuchTimeLeft;
    }

    public long getRepeatInterval() {
        return repeatInterval;
    }
}
