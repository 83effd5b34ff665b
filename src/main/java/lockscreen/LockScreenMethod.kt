/*
 * Maps method-channel names to lock screen actions; fromMethodName returns null for a null or
 * unknown name.
 */
package lockscreen

enum class LockScreenMethod(val methodName: String) {
    OPEN_LOCK_SCREEN_SETTINGS("openLockScreenSettings");

    companion object {
        fun fromMethodName(methodName: String?): LockScreenMethod? {
            if (methodName == null) return null
            return values().firstOrNull { it.methodName == methodName }
        }
    }
}
