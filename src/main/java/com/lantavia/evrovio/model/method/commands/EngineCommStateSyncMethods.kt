/*
 * Recognises a single command, "serviceReadyForEngineComm". fromString maps that exact string to
 * SERVICE_READY_FOR_ENGINE_COMM and every other string, or null, to NOT_SUPPORTED.
 */
package com.lantavia.evrovio.model.method.commands

enum class EngineCommStateSyncMethods(val methodName: String) {

    SERVICE_READY_FOR_ENGINE_COMM("serviceReadyForEngineComm"),
    NOT_SUPPORTED("NOT_SUPPORTED");

    companion object {
        fun fromString(methodName: String?): EngineCommStateSyncMethods {
            if (methodName == null) {
                return NOT_SUPPORTED
            } else {
                return entries.firstOrNull { it.methodName == methodName } ?: NOT_SUPPORTED
            }
        }
    }
}
