/*
 * Declares the remote operations on monitored email accounts and their leaks, each returning a
 * RemoteResult that pairs an optional value with an integer status; checkAccounts may also return
 * a RetryInfo holding a wait in seconds.
 */
package app.account.remote;

import com.lantavia.accountprivacy.sdk.commands.Account;
import com.lantavia.accountprivacy.sdk.commands.Leak;

import java.util.List;

public interface AccountRemoteService {
	class RetryInfo {
		public int seconds;

		public RetryInfo(int seconds) {
			this.seconds = seconds;
		}
	}

	/**
	 * status carries the outcome code; value can be null even when the call succeeded, as with
	 * Void results, so test status before reading value.
	 */
	class RemoteResult<T> {
		public final T value;
		public final int status;

		public RemoteResult(T value, int status) {
			this.value = value;
			this.status = status;
		}
	}

	RemoteResult<List<Account>> getAccounts();

	RemoteResult<Void> addAccount(String email);

	RemoteResult<RetryInfo> checkAccounts(List<Account> accountList);

	RemoteResult<Void> removeAccount(String email);

	RemoteResult<Void> validateAccount(String email, String code);

	RemoteResult<Void> resendValidation(String email);

	RemoteResult<Void> discardLeak(Leak leak, boolean solved);
}
