package notification;

/**
 * Callbacks from the notification service, registered through ListenerBridge.
 */
public interface NotificationListener {

    void onListenerConnected();

    void onListenerDisconnected();

    void onNotificationPosted(NotificationInfo info);

    void onNotificationRemoved(NotificationInfo info);

    boolean isInitialized();
}
