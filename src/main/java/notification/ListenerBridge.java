package notification;

import com.lantavia.lambada.sensors.NotificationsSensor$NotificationService;

public class ListenerBridge {
    /**
     * Registers the listener with the notification service instance; may throw
     * IllegalStateException, as declared.
     */
    public static void addListener(notification.NotificationListener listener) throws IllegalStateException {
        NotificationsSensor$NotificationService.getInstance().registerListener(listener);
    }

    public static void removeListener(notification.NotificationListener listener) throws IllegalStateException {
        NotificationsSensor$NotificationService.getInstance().unregisterListener(listener);
    }
}
