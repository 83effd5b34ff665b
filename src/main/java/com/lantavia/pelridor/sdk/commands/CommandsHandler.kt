/*
 * Declares the app-anomaly command interface: one dispatcher that accepts any APP_ANOMALY command,
 * plus one method per concrete command type, each taking that command object.
 */
package com.lantavia.pelridor.sdk.commands

interface CommandsHandler {
    fun sendPelriDorCommand(cmd: APP_ANOMALY<*>)

    fun isAvailable(cmd: APP_ANOMALY.CMD_IS_AVAILABLE)

    fun getMissingPermissions(cmd: APP_ANOMALY.CMD_GET_MISSING_PERMISSIONS)

    fun enable(cmd: APP_ANOMALY.CMD_ENABLE)

    fun disable(cmd: APP_ANOMALY.CMD_DISABLE)

    fun isFeatureOn(cmd: APP_ANOMALY.CMD_IS_FEATURE_ON)

    fun addException(cmd: APP_ANOMALY.CMD_ADD_EXCEPTION)

    fun removeException(cmd: APP_ANOMALY.CMD_REMOVE_EXCEPTION)

    fun getExceptions(cmd: APP_ANOMALY.CMD_GET_EXCEPTIONS)
}
