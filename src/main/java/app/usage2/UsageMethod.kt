/*
 * Maps method names to the supported usage operations; fromMethodName returns null when the name
 * is null or matches no entry.
 */
package app.usage2

enum class UsageMethod(val methodName: String) {
    GET_USAGE_STATS("getUsageStats");

    companion object {
        fun fromMethodName(methodName: String?): UsageMethod? {
            methodName ?: return null

            for (method in values()) {
                if (method.methodName == methodName) {
                    return method
                }
            }

            return null
        }
    }
}
