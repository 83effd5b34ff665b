/*
 * Callback that receives a single integer result code.
 */
package app.account.remote

interface ResultCallback {
    fun onResult(result: Int)
}
