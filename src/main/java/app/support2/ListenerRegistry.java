/*
 * Calls onEvent on each registered listener; the copy-on-write set iterates over a snapshot, so
 * listeners added or removed during notification affect only later calls.
 */
package app.support2;

import java.util.concurrent.CopyOnWriteArraySet;

public class ListenerRegistry {
    public final CopyOnWriteArraySet<Listener> listeners;

    public ListenerRegistry() {
        this.listeners = new CopyOnWriteArraySet<>();
    }

    public void notifyListeners() {
        for(Listener l : this.listeners) {
            l.onEvent();
        }
    }
}
