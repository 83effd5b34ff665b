package misc

/**
 * Method names of the misc helper calls; each methodName must equal the channel method string.
 */
enum class MiscMethod(val methodName: String) {
    SHOW_TOAST("showToast"),
    GET_EXTERNAL_STORAGE_PUBLIC_DIRECTORY("getExternalStoragePublicDirectory"),
    GOOGLE_SIGN_IN("googleSignIn");

    companion object {
        /** Null or unknown names give null. */
        fun fromMethod(methodName: String?): MiscMethod? =
            entries.firstOrNull { it.methodName == methodName }
    }
}
