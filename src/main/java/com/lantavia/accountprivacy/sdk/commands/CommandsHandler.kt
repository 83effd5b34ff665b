/*
 * Contract that dispatches each account privacy command to an implementation, with one method per
 * command subclass. Each method receives the command object, which carries its own result
 * callback.
 */
package com.lantavia.accountprivacy.sdk.commands

interface CommandsHandler {
    fun sendAddAccountCommand(cmd : ACCOUNT_PRIVACY.CMD_ADD_ACCOUNT)
    fun sendCheckCommand(cmd : ACCOUNT_PRIVACY.CMD_CHECK)
    fun sendListCommand(cmd : ACCOUNT_PRIVACY.CMD_LIST)
    fun sendSolveLeakCommand(cmd : ACCOUNT_PRIVACY.CMD_SOLVE_LEAK)
    fun sendUnsolveLeakCommand(cmd : ACCOUNT_PRIVACY.CMD_UNSOLVE_LEAK)
    fun sendRemoveAccountCommand(cmd : ACCOUNT_PRIVACY.CMD_REMOVE_ACCOUNT)
    fun sendResendValidationCommand(cmd : ACCOUNT_PRIVACY.CMD_RESEND_VALIDATION)
    fun sendValidateAccountCommand(cmd : ACCOUNT_PRIVACY.CMD_VALIDATE_ACCOUNT)
    /**
     * The command holds the on/off status and a days count, which defaults to 3.
     */
    fun setPeriodicCheck(cmd: ACCOUNT_PRIVACY.CMD_SET_PERIODIC_CHECK)
    fun getPeriodicCheck(cmd: ACCOUNT_PRIVACY.CMD_GET_PERIODIC_CHECK)
}
