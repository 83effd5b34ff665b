/*
 * Resolves a ControlConfig for each AccessibilityData request and turns the result into an alert.
 * lookup first checks the per-context CacheStore. On a miss or an expired entry it calls
 * fetchRemote, which wraps the request in an AppStateReport, sends it through the inherited
 * sendRequest and parses the reply. The fresh result is then cached. The control is set on the
 * request before the AlertFilter builds an alert, and any non-null alert is passed to
 * BehavioralDetection.
 */
package app.cloud;

import com.bd.android.shared.R;
import androidx.annotation.NonNull;

import accessibility.AccessibilityData;

import alert.filter.AlertFilter;
import alert.filter.BxAlert;

import cache.CacheStore;

import cloud.CloudTags;
import cloud.ThrottledRequest;

import app.context.AppContext;

import app.control.ControlConfig;

import app.logging.LmbLogger;

import app.network3.BaseRequestClient;

import org.json.JSONObject;

import report.AppStateReport;

import app.rules.BehavioralDetection;
import app.rules.PackageFilter;

public class CloudLookup extends BaseRequestClient<AccessibilityData> {
    public final AlertFilter store;
    public final String userAgent;

    public final LmbLogger logger2 = LmbLogger.getInstance();
    public final String logTag = logger2.getTag(this);

    public CloudLookup(@NonNull AppContext context) {
        super(context);
        this.store = AlertFilter.getInstance(context);
        this.userAgent = PackageFilter.getUserAgent();
    }

    @NonNull
    public final AppStateReport createRequest(@NonNull AccessibilityData request) {
        return new AppStateReport(this.getContext(), request);
    }

    public void clearCache() {
        CacheStore.forContext(getContext()).clear();
    }

    public void removeByKey(@NonNull String key) {
        CacheStore.forContext(getContext()).remove(key);
    }

    /**
     * If the fetch fails (null result), the method returns early: nothing is cached, no control is
     * set and no alert is created. An expired entry is left in the cache.
     */
    public void lookup(@NonNull AccessibilityData request) {
        ControlConfig control = CacheStore.forContext(getContext()).get(request);

        if (control == null || control.isExpired()) {
            control = fetchRemote(request);
            if (control == null) {
                return;
            }
            CacheStore.forContext(getContext()).put(request, control);
        }

        request.setControl(control);

        BxAlert alert = store.createAlert(request);
        if (alert != null) {
            BehavioralDetection.report(alert);
        }
    }

    /**
     * Returns null when sendRequest yields no JSON. The target string comes from a string
     * resource, and the logging flag comes from ThrottledRequest.
     */
    public final ControlConfig fetchRemote(@NonNull AccessibilityData request) {
        AppStateReport appStateReport = createRequest(request);
        JSONObject jResponse = sendRequest(
                appStateReport,
                CloudTags.bxScanTag,
                getContext().getString(R.string.NIMBUS_AM_TARGET),
                ThrottledRequest.isLoggingEnabled()
        );

        if (jResponse != null) {
            return ControlConfig.fromJson(jResponse);
        }

        return null;
    }
}
