/*
 * Gson-serializable record of one email under watch: whether it is confirmed and added, plus its
 * leaks. It counts unsolved leaks and defines equality without the leak list.
 */
package com.lantavia.accountprivacy.sdk.commands

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Account : Serializable {
    @SerializedName("email")
    open var email: String? = null

    @SerializedName("confirmed")
    open var confirmed: Boolean = false

    @SerializedName("leaks")
    open var leaks: List<Leak>? = null

    @SerializedName("isAccountAdded")
    open var isAccountAdded: Boolean? = null

    /**
     * Counts only leaks whose solved is exactly 0. A null list gives 0, and leaks marked -1 or
     * null are skipped.
     */
    fun countUnsolvedLeaks(): Int {
        return leaks?.filter { it?.solved == 0 }?.count() ?: 0
    }

    override fun equals(other: Any?): Boolean {
        if (other is Account) {
            // An account with a null email never equals anything, not even itself.
            email?.let { email ->
                return email == other.email &&
                        confirmed == other.confirmed &&
                        isAccountAdded == other.isAccountAdded
            }
        }
        return false
    }


}
