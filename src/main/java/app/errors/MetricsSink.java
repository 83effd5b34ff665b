package app.errors;

/**
 * Receives the exceptions the observer reports (ExceptionReporter forwards to one set by the host).
 */
public interface MetricsSink {
    void handleException(Exception exception);
}
