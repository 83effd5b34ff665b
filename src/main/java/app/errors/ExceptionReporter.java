package app.errors;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import app.logging.LmbLogger;

/**
 * Make sure that exceptions are being handled by the handler set through setHandler
 * If no exception handler was set, the exception will only be logged
 */
public class ExceptionReporter implements MetricsSink {
    /**
     * Shared instance is created lazily by getInstance().
     */
    public static ExceptionReporter instance = null;
    public final String tag;
    public final LmbLogger logger;

    public MetricsSink handler = null;

    public ExceptionReporter(@NonNull LmbLogger logger) {
        this.logger = logger;
        this.tag = logger.getTag(this);
    }

    /**
     * Synchronized so that concurrent first calls share one reporter built on the shared logger.
     */
    public synchronized static ExceptionReporter getInstance() {
        if (instance == null) {
            instance = new ExceptionReporter(LmbLogger.getInstance());
        }
        return instance;
    }

    @Override
    public void handleException(Exception exception) {
        if (exception != null) {
            // Logging comes before any filtering, so even exceptions that are not forwarded still
            // reach the log.
            logger.error(tag, "Got exception", exception);
            if (handler != null) {
                if (exception instanceof PackageManager.NameNotFoundException) {
                    // Exceptions about the Trichrome library package are not forwarded
                    final String msg = exception.getMessage();
                    // Only a message naming that package stops forwarding; a null message is still
                    // forwarded.
                    if (msg != null && msg.contains("com.google.android.trichromelibrary")) {
                        return;
                    }
                }

                handler.handleException(exception);
            } else {
                logger.warning(tag, "No exception handler was set!");
            }
        }
    }

    public void setHandler(MetricsSink handler) {
        this.handler = handler;
    }
}
