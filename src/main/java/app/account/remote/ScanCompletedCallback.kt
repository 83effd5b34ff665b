/*
 * Callback told when a scan ends and whether new leaks appeared.
 */
package app.account.remote

interface ScanCompletedCallback {
    fun onScanCompleted(newLeaksFound: Boolean)
}
