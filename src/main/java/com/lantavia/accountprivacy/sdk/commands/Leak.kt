/*
 * Gson-serializable record of one breach for an email: its name, time, info items and a solved
 * marker. Equality compares email, name, timestamp and solved, but leaves info out.
 */
package com.lantavia.accountprivacy.sdk.commands

import android.text.TextUtils
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class Leak : Serializable {
    @SerializedName("email")
    open var email: String? = null

    @SerializedName("name")
    open var name: String? = null

    @SerializedName("timestamp")
    open var timestamp: Long? = -1

    @SerializedName("info")
    open var info: Collection<String>? = null

    /**
     * Account.countUnsolvedLeaks treats only 0 as unsolved, so this -1 default is not counted.
     */
    @SerializedName("solved")
    open var solved: Int? = -1

    override fun equals(other: Any?): Boolean {
        if (other is Leak) {
            // TextUtils.equals treats two nulls as equal, so leaks with null email or name can
            // still match.
            return TextUtils.equals(email, other.email) &&
                    TextUtils.equals(name, other.name) &&
                    timestamp == other.timestamp &&
                    solved == other.solved
        }
        return false
    }
}
