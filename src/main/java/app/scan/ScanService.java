/*
 * Obtains a scan result for a ScanTarget, taking it from ScanCache while the cached one is
 * unexpired and otherwise from a cloud request built as a DeviceReport. The result is then applied
 * to the target, and the monitor is notified through the target's session. updateScan is the entry
 * point, and fetchScan and buildRequest serve it.
 */
package app.scan;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import app.context.AppContext;
import app.logging.LmbLogger;
import app.network3.BaseRequestClient;
import app.playmonitor.MonitorManager;
import app.reviewdetect.AppRepRegexCache;
import app.session.BaseSession;
import app.session.SessionManager;
import cloud.CloudTags;
import report.DeviceReport;

public class ScanService extends BaseRequestClient<ScanTarget> {
    private final String apiVersion = "1.0.0";

    private final LmbLogger settings = LmbLogger.getInstance();
    private final String userAgent = settings.getObjectTag(this);

    private final SessionManager resolver;
    private final AppRepRegexCache store;

    public ScanService(@NonNull AppContext context_) {
        super(context_);
        resolver = SessionManager.getInstance(context_);
        store = AppRepRegexCache.getInstance(context_);
    }

    @NonNull
    private DeviceReport buildRequest(@NonNull ScanTarget event_) {
        return new DeviceReport(getContext(), event_, store);
    }

    public void updateScan(@NonNull ScanTarget event) {
        // Look up an existing result in the cache
        ScanResult2 scanResult = ScanCache.getInstance(getContext()).getResult(event);
        // An expired result is treated like a missing one and triggers a new request.
        if ((null == scanResult) || scanResult.isExpired()) {
            // Fetch the result from the cloud
            scanResult = fetchScan(event);
            if (scanResult == null) {
                // When the request yields nothing, the method returns before applying any result,
                // so an expired cached result is not applied either.
                return;
            }
            // Store fresh data in cache
            ScanCache.getInstance(getContext()).putResult(event, scanResult);
        }
        // Apply the result to the event
        event.applyResult2(scanResult);

        // The session is opened only after the result has been applied to the event.
        BaseSession session = resolver.open(event);
        // Notify the monitor when a session exists for the event
        if (null != session) {
            MonitorManager.onSettingsChanged(session);
        }
    }

    private ScanResult2 fetchScan(@NonNull ScanTarget event_) {
        DeviceReport request = buildRequest(event_);
        // A null response means no result; any other JSON is parsed, with fromJson filling
        // defaults for absent keys.
        JSONObject response = sendRequest(request, CloudTags.appRepTag, "https://api.example", true);
        if (null == response) {
            return null;
        }
        return ScanResult2.fromJson(response);
    }
}
