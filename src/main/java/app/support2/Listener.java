package app.support2;

/**
 * Notified by a ListenerRegistry.
 */
public interface Listener {
    void onEvent();
}
