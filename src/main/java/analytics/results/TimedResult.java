package analytics.results;

/**
 * A cloud answer to a timed event; an acknowledged answer is one the event should act on.
 */
public interface TimedResult {
    boolean isAcknowledged();
}
