/*
 * Declares one method that resolves a call, answers through result, and returns a Boolean.
 */
package app.commands

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

interface MethodCallResolver {
    fun resolveMethodCall(call: MethodCall, result: MethodChannel.Result): Boolean
}
