/*
 * Contract with one send method per CHAT_PROTECTION command, each typed to that exact subclass so
 * the result type of its callback is known.
 */
package com.lantavia.belbedex.sdk.commands

/**
 * sendBelbeDexCommand accepts any CHAT_PROTECTION subtype, and execute() routes every
 * command through it on CommandsHandlerImpl.
 */
interface CommandsHandler {
    fun sendIsAvailableCommand(cmd: CHAT_PROTECTION.CMD_IS_AVAILABLE)
    fun sendIsFeatureOnCommand(cmd: CHAT_PROTECTION.CMD_IS_FEATURE_ON)
    fun sendStartCommand(cmd: CHAT_PROTECTION.CMD_START)
    fun sendStopCommand(cmd: CHAT_PROTECTION.CMD_STOP)
    fun sendAddExceptionCommand(cmd: CHAT_PROTECTION.CMD_ADD_EXCEPTION)
    fun sendRemoveExceptionCommand(cmd: CHAT_PROTECTION.CMD_REMOVE_EXCEPTION)
    fun sendGetExceptionsCommand(cmd: CHAT_PROTECTION.CMD_GET_EXCEPTIONS)
    fun sendGetMissingPermissionsCommand(cmd: CHAT_PROTECTION.CMD_GET_MISSING_PERMISSIONS)
    /**
     * Because T is star-projected here, only the concrete subclass tells an implementation which
     * callback result to send.
     */
    fun sendBelbeDexCommand(cmd: CHAT_PROTECTION<*>)
}
