/*
 * Connects a Flutter engine to native autofill code over the "loki_mobile_plugin" method channel
 * and copies data from the host activity's launch intent into AccountRepository. Attaching to the
 * engine builds the dataset factory and method handler and registers this object as the channel
 * handler. Each incoming call is forwarded with the current activity and the application context.
 * Attaching to an activity, including after a configuration change, stores the activity and reads
 * its intent; detaching clears the activity, so calls made in between receive a null activity.
 */
package app.res.ids

import account.AccountRepository
import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.annotation.NonNull
import app.inline.AutofillMethodHandler
import app.inline.getFeatureData
import autofill.AutofillDatasetFactory
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class LokiPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    private lateinit var context: Context
    private lateinit var channel: MethodChannel
    private lateinit var datasetBuilderFromSingleSelection: AutofillDatasetFactory
    private lateinit var methodHandler: AutofillMethodHandler

    private var activity: Activity? = null

    override fun onMethodCall(call: MethodCall, result: Result) {
        methodHandler.handleMethodCall(call, result, activity, context)
    }

    /**
     * This must run before any call reaches onMethodCall, because the context and handler fields
     * are lateinit.
     */
    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        datasetBuilderFromSingleSelection = AutofillDatasetFactory(context)
        methodHandler = AutofillMethodHandler(datasetBuilderFromSingleSelection)
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "loki_mobile_plugin")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(@NonNull binding: ActivityPluginBinding) {
        activity = binding.activity

        // This also runs on reattachment, so the repository fields are written again each time
        // from the activity's intent.
        val intent = activity?.intent
        if (intent != null) {
            handleSharedText(intent)
            handleShareIntent(intent)
        }
    }

    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(@NonNull binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    private fun handleSharedText(intent: Intent) {
        // getStringExtra returns null when the extra is absent, so accountId is set to null in
        // that case.
        AccountRepository.accountId = intent.getStringExtra(Intent.EXTRA_TEXT)
    }

    private fun handleShareIntent(intent: Intent) {
        AccountRepository.accountMetadata = intent.getFeatureData()
    }
}
