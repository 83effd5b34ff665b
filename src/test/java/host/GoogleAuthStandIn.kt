package host

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.os.Bundle
import com.google.android.gms.auth.GoogleAuthException
import com.google.android.gms.auth.GoogleAuthUtil
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.UUID

/**
 * Google's account token service, the sign-in host behind GoogleAuthUtil (a Robolectric shadow,
 * named in robolectric.properties): an account the device holds (AccountManager, type com.google)
 * gets a fresh token for the scope, kept in [issued]; any other account is refused as Google does.
 */
@Implements(GoogleAuthUtil::class)
class GoogleAuthStandIn {
    companion object {
        /** The tokens issued so far: account name and scope to token. */
        val issued = java.util.concurrent.ConcurrentHashMap<String, String>()

        @JvmStatic
        @Implementation
        fun getToken(context: Context, account: Account, scope: String, extras: Bundle?): String {
            val held = AccountManager.get(context).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE)
            if (account !in held) throw GoogleAuthException("BadUsername")
            return issued.getOrPut("${account.name} $scope") { "ya29." + UUID.randomUUID() }
        }
    }
}
