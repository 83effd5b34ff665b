/*
 * Forwards invalid-credential reasons to one registered listener, logs each event, and logs an
 * error when no listener is set.
 */
package credentials

import support.Logger

class InvalidCredentialsManager {
    companion object {
        val instance = InvalidCredentialsManager()
        /**
         * This field lives in the companion object, so every instance shares it, and setListener
         * replaces any earlier listener.
         */
        private var listener: InvalidCredentialsListener? = null
    }

    fun sendEvent(reason: String) {
        val delivered = listener?.onInvalidCredentials(reason)
        Logger.e("InvalidCredentialsManager", "[sendEvent] reason: $reason")
        // delivered is null only when no listener is set, because the call returns Unit otherwise.
        if (delivered == null) {
            Logger.e(
                "InvalidCredentialsManager",
                "Tried to sendEvent, but InvalidCredentialsListener is not set!"
            )
        }
    }

    fun setListener(invalidCredentialsListener: InvalidCredentialsListener) {
        listener = invalidCredentialsListener
        Logger.e("InvalidCredentialsManager", "InvalidCredentialsListener set successfully!")
    }
}
