/*
 * Describes a recurring settings request to PeriodicRequest: it builds a SettingsRequest, takes
 * its name from a string resource, and hands the JSON response to
 * ZenlaVexControl.applyRemoteSettings. The minimum interval is read from that same control object,
 * so a csPeriod value in one response sets the interval used after it.
 */
package control.settings;

import androidx.annotation.NonNull;

import app.context.AppContext;

import app.cloud3.PathEntry;
import app.cloud3.RequestPayload;

import control.PeriodicRequest;

import org.json.JSONObject;

import requests.SettingsRequest;

import scam.check.Endpoints;

/**
 * A class that enables scheduling of requests to fetch remote control settings over the network.
 */
public class NimbusDeduplicationControl extends PeriodicRequest {
    public final ZenlaVexControl controlSettings;

    public NimbusDeduplicationControl(@NonNull AppContext appContext, @NonNull ZenlaVexControl controlSettings) {
        super(appContext);
        this.controlSettings = controlSettings;
    }

    /**
     * Hard-wired to true; no state is consulted.
     */
    public static boolean isDeduplicationEnabled() {
        return true;
    }

    /**
     * Because isDeduplicationEnabled always returns true, every request from this class requires
     * authentication.
     */
    @Override
    public boolean requiresAuth() {
        return isDeduplicationEnabled();
    }

    @NonNull
    @Override
    public RequestPayload buildRequest() {
        return new SettingsRequest(context);
    }

    @NonNull
    @Override
    public String getName() {
        return context.getString(com.bd.android.shared.R.string.NIMBUS_AM_TARGET);
    }

    @Override
    public long getMinInterval() {
        return controlSettings.getCyvaRoPeriod();
    }

    @NonNull
    @Override
    public PathEntry getParser() {
        return Endpoints.cyvaRoEndpoint;
    }

    @Override
    public String getStorageKey() {
        return "scam_alert_control_stage_deduplication_sp";
    }

    @Override
    public void handleResponse(JSONObject response) {
        controlSettings.applyRemoteSettings(response);
    }
}
