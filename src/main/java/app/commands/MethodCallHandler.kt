package app.commands

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Overrides inherit the isFlutterCall default of true and cannot redeclare it.
 */
interface MethodCallHandler {

    /**
     * @return true when if the call was handled, false otherwise
     */
    fun onMethodCall(call: MethodCall, result: MethodChannel.Result, isFlutterCall: Boolean = true): Boolean
}
