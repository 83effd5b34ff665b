/*
 * Routes Flutter method-channel calls by method name to private handlers, and each handler replies
 * through the Result it is given. Unknown names get notImplemented. State is shared through
 * AccountRepository: accountMetadata is read by getFeatureData and isInAutofillFlow, and it is set
 * to null by captureInfoDone and by both endings of the autofill call. The autofill call builds a
 * Dataset from the call arguments and the launching intent. It then finishes the activity with
 * that dataset or with a cancel.
 */
package app.inline

import account.AccountRepository
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.service.autofill.Dataset
import android.view.autofill.AutofillManager
import autofill.AutofillDatasetFactory
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.Result

/**
 * The injected factory is used only by the autofill call to turn channel arguments plus the parsed
 * structure into a Dataset.
 */
class AutofillMethodHandler(private val datasetBuilderFromSingleSelection: AutofillDatasetFactory) {
    /**
     * After successfully fetching the data from autofill, finish the autofill flow so that
     * the entries can be correctly passed back.
     */
    private fun finishWithDataset(dataset: Dataset, activity: Activity?) {
        // Putting the dataset under EXTRA_AUTHENTICATION_RESULT lets the autofill framework that
        // launched this activity apply it when the result comes back.
        val result = Intent().putExtra(
            AutofillManager.EXTRA_AUTHENTICATION_RESULT,
            dataset
        )
        activity?.setResult(Activity.RESULT_OK, result)
        // Clearing the metadata before finishing makes isInAutofillFlow answer false from then on.
        AccountRepository.accountMetadata = null
        activity?.finish()
    }

    private fun cancelAndFinish(activity: Activity?) {
        activity?.setResult(Activity.RESULT_CANCELED)
        AccountRepository.accountMetadata = null
        activity?.finish()
    }

    /**
     * Replies through the activity result, then answers the channel with null.
     */
    private fun autofill(activity: Activity?, call: MethodCall, result: Result) {
        // Ensure we're in an activity
        activity ?: return result.success(null)
        // Get the current intent from the activity
        val intent = activity.intent ?: return result.success(null)
        // Build the dataset from the call's arguments
        val dataset = datasetBuilderFromSingleSelection.buildDataset(call, intent.getParsedStructure())

        // The structure comes from getParsedStructure, which throws IllegalStateException when the
        // intent lacks it, so neither finish path or reply below is reached in that case.
        if (dataset != null) {
            finishWithDataset(dataset, activity)
        } else {
            cancelAndFinish(activity)
        }
        // The channel is answered with null on both the success and the cancel path, after the
        // activity has been told to finish.
        result.success(null)
    }

    /**
     * Answers the channel with null.
     */
    private fun clearCapturedInfo(result: Result) {
        // With the metadata gone, getFeatureData returns null and isInAutofillFlow returns false.
        AccountRepository.accountMetadata = null
        result.success(null)
    }

    private fun clearNativeCache(result: Result) {
        AccountRepository.clearAccounts()
        // Replies true regardless of what clearAccounts did.
        result.success(true)
    }

    private fun computePasswordScrypt(call: MethodCall, result: Result) {
        val password = call.argument<String?>("password")
        val salt = call.argument<String?>("salt")
        // Missing integer arguments fall back to N=16384, r=8, p=1 and dkLen=64.
        val N = call.argument<Int>("N") ?: 16384
        val r = call.argument<Int>("r") ?: 8
        val p = call.argument<Int>("p") ?: 1
        val dkLen = call.argument<Int>("dkLen") ?: 64

        // Password and salt have no defaults; if either is missing, the call is answered with an
        // error instead.
        return if (password != null && salt != null) {
            // The result is two lowercase hex characters per byte, so the default dkLen of 64
            // yields a 128-character string.
            result.success(ScryptHexEncoder.hashPassword(password, salt, N, r, p, dkLen))
        } else {
            // The error code and message are the same text, with no details.
            result.error("Invalid arguments", "Invalid arguments", null)
        }
    }

    @SuppressLint("HardwareIds")
    private fun getDeviceId(context: Context, result: Result) {
        result.success(Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
    }

    private fun getFeatureData(result: Result) {
        result.success(AccountRepository.accountMetadata)
    }

    private fun getSharedText(result: Result) {
       result.success(AccountRepository.accountId)
    }

    private fun isAutofillEnabled(context: Context, result: Result) {
        // A missing AutofillManager gives null, which the == true comparison turns into false.
        result.success(context.getSystemService(AutofillManager::class.java)?.hasEnabledAutofillServices() == true)
    }

    private fun isAutofillSupported(result: Result) {
        result.success(true)
    }

    private fun isInAutofillFlow(result: Result) {
        // Null metadata or a missing "feature" key both give false.
        result.success(AccountRepository.accountMetadata?.get("feature") == "autofill")
    }


    private fun openBrowser(context: Context, call: MethodCall, result: Result) {
        val url = call.argument<Any?>("url")

        // A missing or non-String url opens nothing; the channel is answered with null either way.
        if (url is String) {
            val myIntent = Intent(Intent.ACTION_VIEW)
            myIntent.data = Uri.parse(url)
            // NEW_TASK is needed because the context passed in may not be an Activity.
            myIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(myIntent)
        }
        result.success(null)
    }

    private fun updateNativeCache(call: MethodCall, result: Result) {
        val accounts = call.argument<List<Map<String, *>>?>("data")
        // A missing "data" argument skips the insert, but the reply is still true.
        if (accounts != null) {
            AccountRepository.insertAccounts(accounts)
        }
        result.success(true)
    }

    fun handleMethodCall(call: MethodCall, result: Result, activity: Activity?, context: Context) {
        when (call.method) {
            "getSharedText" -> getSharedText(result)
            "isAutofillSupported" -> isAutofillSupported(result)
            "isAutofillEnabled" -> isAutofillEnabled(context, result)
            "isInAutofillFlow" -> isInAutofillFlow(result)
            "openBrowser" -> openBrowser(context, call, result)
            "captureInfoDone" -> clearCapturedInfo(result)
            "getFeatureData" -> getFeatureData(result)
            "getDeviceId" -> getDeviceId(context, result)
            "autofill" -> autofill(activity, call, result)
            "updateNativeCache" -> updateNativeCache(call, result)
            "computePasswordScrypt" -> computePasswordScrypt(call, result)
            "clearNativeCache" -> clearNativeCache(result)
            else -> result.notImplemented()
        }
    }

    companion object
}
