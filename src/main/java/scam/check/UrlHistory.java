package scam.check;

import androidx.annotation.NonNull;

import alerting.AlertRequest;

import app.context.AppContext;
import app.errors.ExceptionReporter;
import app.logging.LmbLogger;

import com.lantavia.zenlavex.alerts.data.urls.LambadaUrl;
import com.lantavia.zenlavex.cloudcom.UrlCheckerResponse;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-memory history of URL check results, keyed by the URL's hash (URL and kind). A URL is known
 * while its recorded response has not expired; isKnown then applies that response to the URL and
 * the request, so the caller can read it from the URL without asking the cloud again. At most
 * MAX_ENTRIES results are kept, the least recently used going first.
 */
public class UrlHistory {
    public static final int MAX_ENTRIES = 500;

    public final AppContext context;
    public final ExceptionReporter logger;
    public final LmbLogger tokenRegistry;
    public final String token;

    public final Map<Long, UrlCheckerResponse> responses = new LinkedHashMap<Long, UrlCheckerResponse>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, UrlCheckerResponse> eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    public UrlHistory(@NonNull final AppContext context, @NonNull final ExceptionReporter logger,
                      @NonNull final LmbLogger tokenRegistry) {
        this.context = context;
        this.logger = logger;
        this.tokenRegistry = tokenRegistry;
        this.token = tokenRegistry.getTag(this);
    }

    public synchronized boolean isKnown(@NonNull final LambadaUrl url, @NonNull final AlertRequest request) {
        final Long key = url.getHash();
        final UrlCheckerResponse response = responses.get(key);
        if (response == null) {
            return false;
        }
        if (response.isExpired()) {
            responses.remove(key);
            return false;
        }
        url.applyResponse(response, request);
        return true;
    }

    public synchronized void record(@NonNull final LambadaUrl url, @NonNull final UrlCheckerResponse response) {
        responses.put(url.getHash(), response);
    }
}
