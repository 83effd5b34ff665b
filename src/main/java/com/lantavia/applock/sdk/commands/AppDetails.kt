package com.lantavia.applock.sdk.commands

/**
 * Holds All the information AppLock needs to lock applications.
 */
class AppDetails : Comparable<AppDetails?> {
    /**
     * Application package name
     */
    var packageName: String? = null

    /**
     * Boolean to know if the application is locked or not
     */
    var locked: Boolean = false

    /**
     * Two entries are equal when their package names match
     */
    override fun equals(other: Any?): Boolean {
        if (other is AppDetails) {
            return this.packageName == other.packageName
        }
        return false
    }

    override fun hashCode(): Int {
        // Hashes only packageName, matching equals; a null package name hashes to 0.
        return packageName?.hashCode() ?: 0
    }

    /**
     * Returns the result of the case-insensitive compare between the package names of this and @other element
     */
    override fun compareTo(other: AppDetails?): Int {
        // Both this and other, and both package names, must be non-null, or this throws
        // NullPointerException.
        return this.packageName!!.compareTo(other!!.packageName!!, true)
    }
}
