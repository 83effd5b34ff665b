package com.lantavia.evrovio.bridge.sdkmodules.repository.commands

import android.app.Activity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Handles the main channel calls of one module. Returns false, leaving result untouched, for a
 * method the module does not own; true when it took the call and answers result.
 */
interface VpnFeatureRepository {
    fun resolveMethodCall(call: MethodCall, result: MethodChannel.Result, activity: Activity?): Boolean
}
