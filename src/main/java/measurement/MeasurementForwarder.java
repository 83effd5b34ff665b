/*
 * Implements MeasurementApi by handing every call, unchanged, to another MeasurementApi fixed at
 * construction, and returning its result as is. It keeps no state of its own besides that
 * delegate, so any timing, validation or limits come entirely from the wrapped object.
 */
package measurement;

import android.os.Bundle;

import analytics.MeasurementApi;

import util.Checks;

import java.util.List;
import java.util.Map;

public final class MeasurementForwarder extends MeasurementBase {
    /**
     * Set once in the constructor and never replaced, so all calls on one forwarder reach the same
     * target.
     */
    public final MeasurementApi delegate;

    public MeasurementForwarder(MeasurementApi api) {
        super(null);
        Checks.notNull(api);
        this.delegate = api;
    }

    @Override
    public final String getInstanceId() {
        return this.delegate.getInstanceId();
    }

    @Override
    public final long getCurrentTimeMillis() {
        return this.delegate.getCurrentTimeMillis();
    }

    @Override
    public final String getAppId() {
        return this.delegate.getAppId();
    }

    @Override
    public final void logEvent(String origin, String name, Bundle params) {
        this.delegate.logEvent(origin, name, params);
    }

    @Override
    public final void setDefaultEventParameters(Bundle params) {
        this.delegate.setDefaultEventParameters(params);
    }

    @Override
    public final String getAppOrigin() {
        return this.delegate.getAppOrigin();
    }

    /**
     * No timestamp is added here; the delegate decides how the scope start is timed.
     */
    @Override
    public final void setUserScope(String scope) {
        this.delegate.setUserScope(scope);
    }

    @Override
    public final void clearUserScope(String scope) {
        this.delegate.clearUserScope(scope);
    }

    /**
     * Unlike MeasurementAdapter, which returns a fixed 25, the limit is whatever the delegate
     * reports for this name.
     */
    @Override
    public final int getUserPropertyLimit(String name) {
        return this.delegate.getUserPropertyLimit(name);
    }

    @Override
    public final Map getUserProperties(String origin, String prefix, boolean includeInternal) {
        return this.delegate.getUserProperties(origin, prefix, includeInternal);
    }

    @Override
    public final void sendConditionalEvent(String origin, String name, Bundle params) {
        this.delegate.sendConditionalEvent(origin, name, params);
    }

    @Override
    public final List getConditionalUserProperties(String origin, String name) {
        return this.delegate.getConditionalUserProperties(origin, name);
    }

    @Override
    public final String getFirebaseAppId() {
        return this.delegate.getFirebaseAppId();
    }
}
