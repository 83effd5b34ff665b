package app.dataflow.foreground

import android.content.Context
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

/**
 * What the background service needs from the plugin that serves the main "evrovio" channel: attach
 * it to the app's engine and detach it again, forward activity results, and clean up.
 */
interface ForegroundServiceHooks {
    fun onAttachedToService(context: Context, flutterEngine: FlutterEngine)

    fun onDetachedFromService()

    fun isAttachedToEngine(flutterEngine: FlutterEngine): Boolean

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Bundle?)

    fun cancelCoroutines()

    fun resetAllAntimalwareSharedPrefs()
}
