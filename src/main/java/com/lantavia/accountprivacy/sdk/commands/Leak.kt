package com.lantavia.accountprivacy.sdk.commands

import android.text.TextUtils
import rt.c_2
import java.io.Serializable

class Leak : Serializable {
    @c_2("email")
    open var email: String? = null

    @c_2("name")
    open var name: String? = null

    /**
     * -1 marks an unset timestamp.
     */
    @c_2("timestamp")
    open var timestamp: Long? = -1

    @c_2("info")
    open var info: Collection<String>? = null

    /**
     * -1 marks an unset state. countUnsolvedLeaks treats only 0 as unsolved, so -1 is never
     * counted.
     */
    @c_2("solved")
    open var solved: Int? = -1

    /**
     * info is not compared. TextUtils.equals treats two null strings as equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Leak) {
            return TextUtils.equals(email, other.email) &&
                    TextUtils.equals(name, other.name) &&
                    timestamp == other.timestamp &&
                    solved == other.solved
        }
        return false
    }
}
