package com.lantavia.accountprivacy.sdk.commands

class AccountPrivacy {
    companion object {
        /**
         * This matches the literal default of days in CMD_SET_PERIODIC_CHECK; changing one does
         * not change the other.
         */
        const val DEFAULT_CHECK_PERIOD_VALUE: Int = 3 // default value for the check period
    }
}
