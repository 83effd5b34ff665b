/*
 * Receives the identifier passed when push unregistration is signalled.
 */
package push

public interface PushUnregisterCallback {

    public fun onUnregistered(unregisterId: String)
}
