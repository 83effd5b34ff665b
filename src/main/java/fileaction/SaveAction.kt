package fileaction

/**
 * Represents an action to save a file.
 *
 * This enum class defines different save actions that can be performed,
 * each associated with a specific method name identifier. Use [fromMethodName]
 * to retrieve the corresponding SaveAction enum value based on its method name.
 *
 * @property methodName The identifier string used to reference this save action.
 */
enum class SaveAction(val methodName: String) {
    SAVE_FILE_TO_DOWNLOADS_WITH_MEDIA_STORE("saveFileToDownloadsWithMediaStore");

    /**
     * Companion object for [SaveAction] enum class containing mapping utilities.
     *
     * Provides a reverse-lookup mechanism to find a [SaveAction] enum constant by its method name.
     */
    companion object {
        fun fromMethodName(methodName: String?): SaveAction? =
            values().find { it.methodName == methodName }
    }
}
