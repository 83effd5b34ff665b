/*
 * Declares a contract for handling activity results and method calls, each returning a Boolean;
 * @Throws tells Java callers that handleMethodCall may throw InterruptedException or
 * JSONException.
 */
package app.commands

import android.app.Activity
import android.os.Bundle
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONException
import kotlinx.coroutines.CoroutineScope

interface FlutterActivityHandler {

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Bundle?): Boolean

    @Throws(InterruptedException::class, JSONException::class)
    fun handleMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
        activity: Activity?,
        isFlutterCall: Boolean = true,
        externalScope: CoroutineScope
    ): Boolean
}
