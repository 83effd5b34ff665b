package remote

import android.os.Handler
import android.os.Looper
import app.account.remote.AccountRemoteService
import app.account.remote.AccountsCallback
import app.account.remote.RemoteDataSource
import app.account.remote.ResultCallback
import app.account.remote.ScanCompletedCallback
import app.diagnostics.SdkLogger
import com.lantavia.accountprivacy.sdk.commands.Account
import com.lantavia.accountprivacy.sdk.commands.Leak
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * Account privacy calls to the server (connect/overflow through [RemoteDataSource]). Each call runs
 * on one background thread, in the order it was made, and its result code is handed to the
 * callback on the main thread.
 */
object AccountRemote {

    private const val TAG = "AccountRemote"

    /** Status of a check the server has not run yet; the answer says how long to wait. */
    private const val CHECK_RETRY_LATER = 1

    /** Status of a check that replaced the leaks of at least one account. */
    private const val CHECK_NEW_LEAKS = 161

    /** Status of a check that left every account's leaks as they were. */
    private const val CHECK_NO_NEW_LEAKS = 162

    private val remote: AccountRemoteService = RemoteDataSource()
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val scanObservers = CopyOnWriteArrayList<ScanCompletedCallback>()

    /**
     * Time before which the server asked not to be asked for a check again (epoch millis), taken
     * from its last "retry later" answer.
     */
    @Volatile
    private var nextCheckAllowedAt = 0L

    fun addAccount(email: String, callback: ResultCallback) {
        runForResult(callback) { remote.addAccount(email).status }
    }

    fun removeAccount(email: String, callback: ResultCallback) {
        runForResult(callback) { remote.removeAccount(email).status }
    }

    fun resendValidation(email: String, callback: ResultCallback) {
        runForResult(callback) { remote.resendValidation(email).status }
    }

    fun validateAccount(email: String, code: String, callback: ResultCallback) {
        runForResult(callback) { remote.validateAccount(email, code).status }
    }

    fun solveLeak(leak: Leak, callback: ResultCallback) {
        runForResult(callback) { remote.discardLeak(leak, true).status }
    }

    fun unsolveLeak(leak: Leak, callback: ResultCallback) {
        runForResult(callback) { remote.discardLeak(leak, false).status }
    }

    /**
     * Lists the accounts with their leaks. On failure the list is empty and the code says why.
     */
    fun list(callback: AccountsCallback) {
        executor.execute {
            val result = remote.getAccounts()
            val accounts: MutableList<Account> = result.value?.toMutableList() ?: mutableListOf()
            mainHandler.post { callback.onResult(result.status, accounts) }
        }
    }

    /**
     * Runs a leak check of all saved accounts: 161 when new leaks were found, 162 when none were.
     * With [shouldCheckTimeLimit], a check asked for before the time the server gave in its last
     * "retry later" answer is not sent and reports 162.
     */
    fun check(shouldCheckTimeLimit: Boolean, callback: ResultCallback) {
        runForResult(callback) { runCheck(shouldCheckTimeLimit) }
    }

    fun registerScanObserver(observer: ScanCompletedCallback) {
        scanObservers.addIfAbsent(observer)
    }

    fun unregisterScanObserver(observer: ScanCompletedCallback) {
        scanObservers.remove(observer)
    }

    /**
     * The periodic check: runs a check within the server's time limit and tells the scan observers
     * whether new leaks were found. [onDone] runs on the main thread once the check has ended,
     * whatever its result.
     */
    fun runPeriodicCheck(onDone: () -> Unit) {
        executor.execute {
            // A check the server's time limit holds back has no result to tell.
            val status = if (isCheckTimeLimited()) CHECK_RETRY_LATER else runCheck(true)
            mainHandler.post {
                SdkLogger.debug(TAG, "periodic check ended with $status")
                if (status == CHECK_NEW_LEAKS || status == CHECK_NO_NEW_LEAKS) {
                    for (observer in scanObservers) {
                        observer.onScanCompleted(status == CHECK_NEW_LEAKS)
                    }
                }
                onDone()
            }
        }
    }

    /** Runs on the background thread. */
    private fun runCheck(shouldCheckTimeLimit: Boolean): Int {
        if (shouldCheckTimeLimit && isCheckTimeLimited()) {
            SdkLogger.debug(TAG, "check skipped until $nextCheckAllowedAt")
            return CHECK_NO_NEW_LEAKS
        }
        val accounts = remote.getAccounts()
        if (accounts.status != 0 || accounts.value == null) {
            return accounts.status
        }
        val result = remote.checkAccounts(accounts.value)
        if (result.status == CHECK_RETRY_LATER && result.value != null) {
            nextCheckAllowedAt = System.currentTimeMillis() + result.value.seconds * 1000L
        }
        return result.status
    }

    private fun isCheckTimeLimited() = System.currentTimeMillis() < nextCheckAllowedAt

    private fun runForResult(callback: ResultCallback, call: () -> Int) {
        executor.execute {
            val status = call()
            mainHandler.post { callback.onResult(status) }
        }
    }
}
