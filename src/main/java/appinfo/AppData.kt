/*
 * Holds a package name and a display name; packageName may be empty.
 */
package appinfo

data class AppData(val packageName: String, val appName: String)
