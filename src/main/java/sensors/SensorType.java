package sensors;

import app.errors.ExceptionReporter;

/**
 * Sensor related enumerations
 */

public enum SensorType {
    /**
     * Each id is a distinct bit, so ids can be OR-ed into a mask.
     */
    SMS_SENSOR(1),
    NOTIFICATION_SENSOR(1 << 1),
    ACCESSIBILITY_SENSOR(1 << 2),
    WEB_SECURITY_SENSOR(1 << 3);
    public final int id;

    SensorType(int id) {
        this.id = id;
    }

    /**
     * Both SMS sensor classes map to the SMS id.
     */
    public static int getSensorId(Class<? extends Sensor> sensorClass) {
        if (SmsSensor.class.equals(sensorClass)) {
            return SMS_SENSOR.id;
        } else if (SmsAccessSensor.class.equals(sensorClass)) {
            return SMS_SENSOR.id;
        } else if (NotificationSensor.class.equals(sensorClass)) {
            return NOTIFICATION_SENSOR.id;
        } else if (AccessibilitySensor.class.equals(sensorClass)) {
            return ACCESSIBILITY_SENSOR.id;
        } else {
            // Unknown classes are reported and get 0, which matches no type.
            ExceptionReporter.getInstance().handleException(new IllegalStateException());
            return 0;
        }
    }
}
