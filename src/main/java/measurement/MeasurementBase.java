package measurement;

import analytics.MeasurementApi;

/**
 * Shared base for the measurement implementations; it adds no behaviour to MeasurementApi.
 */
public abstract class MeasurementBase implements MeasurementApi {

    // The argument is ignored.
    public MeasurementBase(byte[] marker) {
    }
}
