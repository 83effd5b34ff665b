/*
 * Serves the MeasurementApi calls from a MeasurementHost. Most calls pass straight to the host's
 * event manager, which is captured once in the constructor. Wall-clock time comes from the host's
 * time source. User scopes are begun and ended on the host's scope tracker, each stamped with the
 * host clock's elapsed realtime.
 */
package measurement;

import android.os.Bundle;

import androidx.annotation.NonNull;

import analytics.EventManager;
import analytics.MeasurementHost;

import util.Checks;

import java.util.List;
import java.util.Map;

public final class MeasurementAdapter extends MeasurementBase {
    public final MeasurementHost host;
    public final EventManager manager;

    public MeasurementAdapter(@NonNull MeasurementHost measurementHost) {
        super(null);
        Checks.notNull(measurementHost);
        this.host = measurementHost;
        // This cached manager serves every call except sendConditionalEvent, which asks the host
        // again.
        this.manager = measurementHost.getEventManager();
    }

    @Override
    public final String getInstanceId() {
        return this.manager.getInstanceId();
    }

    @Override
    public final long getCurrentTimeMillis() {
        return this.host.getTimeSource().currentTimeMillis();
    }

    @Override
    public final String getAppId() {
        return this.manager.getAppId();
    }

    @Override
    public final void logEvent(String origin, String name, Bundle params) {
        this.manager.logEvent(origin, name, params);
    }

    @Override
    public final void setDefaultEventParameters(Bundle params) {
        this.manager.setDefaultEventParameters(params);
    }

    @Override
    public final String getAppOrigin() {
        return this.manager.getAppOrigin();
    }

    @Override
    public final void setUserScope(String scope) {
        MeasurementHost measurementHost = this.host;
        // The scope start is stamped with elapsed realtime rather than wall-clock time, so a
        // change to the device clock does not shift it.
        measurementHost.getScopeTracker().beginScope(scope, measurementHost.getClock().elapsedRealtime());
    }

    @Override
    public final void clearUserScope(String scope) {
        MeasurementHost measurementHost = this.host;
        // The end stamp comes from the same clock as the start, so the two can be subtracted to
        // get the scope's length.
        measurementHost.getScopeTracker().endScope(scope, measurementHost.getClock().elapsedRealtime());
    }

    @Override
    public final int getUserPropertyLimit(String name) {
        // The name is only validated; the limit is fixed.
        this.manager.validateName(name);
        return 25;
    }

    @Override
    public final Map getUserProperties(String origin, String prefix, boolean includeInternal) {
        return this.manager.getUserProperties(origin, prefix, includeInternal);
    }

    @Override
    public final void sendConditionalEvent(String origin, String name, Bundle params) {
        // The manager is fetched from the host on each call here instead of using the cached
        // field, so it follows whatever the host returns at that moment.
        this.host.getEventManager().sendConditionalEvent(origin, name, params);
    }

    @Override
    public final List getConditionalUserProperties(String origin, String name) {
        return this.manager.getConditionalUserProperties(origin, name);
    }

    @Override
    public final String getFirebaseAppId() {
        return this.manager.getFirebaseAppId();
    }
}
