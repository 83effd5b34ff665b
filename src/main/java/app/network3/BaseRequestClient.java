package app.network3;

import androidx.annotation.NonNull;

import com.lantavia.lambada.shared.cloudcom.InternetConnectionException;

import analytics.timed.TimedJsonEvent;
import app.cloud3.CloudClient;
import app.cloud3.PathEntry;
import app.cloud3.RequestPayload;
import app.context.AppContext;
import app.core.Environment2;
import app.logging.LmbLogger;

import org.json.JSONObject;

/**
 * Base for clients that send payloads through CloudClient. Each instance takes its log tag from
 * the concrete subclass and reads Environment2 once, when it is constructed.
 */
public abstract class BaseRequestClient<S extends TimedJsonEvent> {

    public final LmbLogger logger = LmbLogger.getInstance();
    @NonNull
    public final AppContext context;
    @NonNull
    public final String tag;
    @NonNull
    public final Environment2 utils;

    public BaseRequestClient(@NonNull final AppContext context) {
        tag = logger.getTag(this);
        this.context = context;
        this.utils = Environment2.requireInstance();
    }

    @NonNull
    public AppContext getContext() {
        return this.context;
    }

    /**
     * Sends the payload to the given path.
     *
     * @return the response, or null when there is no internet connection
     */
    public JSONObject sendRequest(@NonNull final RequestPayload event,
                                  @NonNull final PathEntry path,
                                  @NonNull final String deviceId,
                                  final boolean isPro) {
        // The client is looked up on every call with this device id and pro flag, so different
        // calls may use different values.
        final CloudClient client = CloudClient.getInstance(this.context, deviceId, isPro);
        JSONObject obj = null;
        try {
            obj = client.sendWithFallback(path, event, false);
        } catch (InternetConnectionException e) {
            logger.error(tag, "No internet connection", e);
        }

        return obj;
    }
}
