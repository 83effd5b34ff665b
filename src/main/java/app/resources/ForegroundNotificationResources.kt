package app.resources

/**
 * Color resource for the foreground-service notification (NotificationsUtils); 0 leaves it
 * uncolored, as the app defines no notification color.
 */
object ForegroundNotificationResources {
    val value: Int = 0
}
