/*
 * Defines handlers that receive the caller's coroutine scope for async work and report whether
 * they handled a call.
 */
package app.commands

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope

interface ScopedMethodCallHandler {
    fun resolveMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
        externalScope: CoroutineScope,
    ): Boolean
}
