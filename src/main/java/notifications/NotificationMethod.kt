/*
 * Maps method-channel names to known notification calls; unknown or null names give null.
 */
package notifications

enum class NotificationMethod(val methodName: String) {
    READY_TO_HANDLE_NOTIFICATIONS_PAYLOADS("readyToHandleNotificationsPayloads");

    companion object {
        fun fromMethodName(methodName: String?): NotificationMethod? {
            return entries.find { it.methodName == methodName }
        }
    }
}
