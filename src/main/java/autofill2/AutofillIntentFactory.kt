/*
 * Builds explicit ACTION_SEND intents aimed at an activity of this app, for saving a password,
 * launching autofill and handing over captured form data. Each public method starts from
 * createBaseIntent, which attaches the ParsedStructure inside a nested Bundle. It then adds an
 * EXTRA_FEATURE_DATA map whose "feature" entry names the flow. The save and autofill intents are
 * wrapped into IntentSenders by getPendingIntentSender, while the capture intent is returned for
 * the caller to start directly.
 */
package autofill2

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Build
import android.os.Bundle
import app.capture.CapturedInfoBuilder
import com.lantavia.loki_mobile_plugin.data.autofill.parsedstructure.ParsedStructure
import kotlin.random.Random

/**
 * context supplies the package for the target activity and creates the PendingIntents.
 */
class AutofillIntentFactory(private val context: Context) {

    fun createPasswordSaveIntentSender(
        activityName: String,
        parsedStructure: ParsedStructure,
        name: String,
        username: String,
        password: String
    ): IntentSender {

        val intent = createBaseIntent(parsedStructure, activityName)
        // The cast routes the map through putExtra's Serializable overload.
        intent.putExtra(
            "loki.extra.EXTRA_FEATURE_DATA",
            mapOf(
                "feature" to "auth"
            ) as java.io.Serializable
        )

        // Credentials travel as plain string extras, together with the package name taken from the
        // parsed form.
        intent.putExtra("name", name)
        intent.putExtra("username", username)
        intent.putExtra("password", password)
        intent.putExtra("package_name", parsedStructure.packageName)

        // A random request code makes a clash with an earlier save PendingIntent unlikely, so
        // FLAG_CANCEL_CURRENT does not cancel one still held for another save. Android 12 and
        // later require a mutability flag; this one is mutable.
        return getPendingIntentSender(
            requestCode = Random.nextInt(),
            intent = intent,
            flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE
            } else {
                PendingIntent.FLAG_CANCEL_CURRENT
            }
        )
    }

    fun createAutofillIntentSender(
        activityName: String,
        parsedStructure: ParsedStructure
    ): IntentSender {
        val intent = createBaseIntent(parsedStructure, activityName)

        val packageName = parsedStructure.packageName
        // A missing web domain becomes an empty string, so EXTRA_TEXT is, for example,
        // "autofill::com.example.app::" for a native app.
        val webDomain =  parsedStructure.webDomain ?: ""
        intent.putExtra(
            android.content.Intent.EXTRA_TEXT, buildString {
                append("autofill::")
                append(packageName)
                append("::")
                append(webDomain)
            }
        )
        intent.putExtra(
            "loki.extra.EXTRA_FEATURE_DATA",
            mapOf(
                "feature" to "autofill",
                "package_name" to packageName,
                "web_domain" to webDomain
            ) as java.io.Serializable
        )

        // The fixed request code 1001 with FLAG_CANCEL_CURRENT cancels any earlier autofill sender
        // built from an equal intent, so only the newest stays valid. On Android 12 and later it
        // is immutable.
        return getPendingIntentSender(
            requestCode = 1001,
            intent = intent,
            flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_CANCEL_CURRENT
            }
        )
    }

    fun createCaptureDataIntent(
        activityName: String,
        parsedStructure: ParsedStructure
    ): Intent {

        // NEW_TASK allows starting from a non-activity context, and CLEAR_TASK drops any existing
        // task of the target. The assignment replaces any flags set earlier rather than adding to
        // them.
        val intent = createBaseIntent(parsedStructure, activityName).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
        }


        val packageName = parsedStructure.packageName
        val webDomain =  parsedStructure.webDomain ?: ""
        val capturedInfo = CapturedInfoBuilder(parsedStructure).toCapturedInfo()

        intent.putExtra(
            Intent.EXTRA_TEXT, buildString {
                append("autofill::")
                append(packageName)
                append("::")
                append(webDomain)
            }
        )

        // Each captured field becomes a map of its type and data inside the "data" list.
        intent.putExtra(
            "loki.extra.EXTRA_FEATURE_DATA",
             mapOf(
                 "type" to "website_password",
                "feature" to "capture_data",
                "package_name" to packageName,
                 "web_domain" to webDomain,
                 "data" to capturedInfo.fields.map {
                     mapOf(
                         "type" to it.type,
                         "data" to it.data
                    )
                 }
            ) as java.io.Serializable
        )


        return intent
    }

    /**
     * The activity is addressed by class name within this app's package, which makes the intent
     * explicit.
     */
    private fun createBaseIntent(parsedStructure: ParsedStructure, activityName: String): Intent {
        val intent = Intent().apply {
            setClassName(context, activityName)
            action = Intent.ACTION_SEND
            type = "text/plain"
        }

        // Bundle for parsedStructure
        val extraBundle = Bundle().apply {
            // Receivers must first read the Bundle extra, then the parcelable under the same key
            // inside it.
            putParcelable("parsed_structure", parsedStructure)
        }
        intent.putExtra("parsed_structure", extraBundle)

        return intent
    }

    /**
     * Creates an activity PendingIntent and returns only its IntentSender.
     */
    private fun getPendingIntentSender(requestCode: Int, intent: Intent, flags: Int): IntentSender {
        val pendingIntent = PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            flags
        )
        return pendingIntent.intentSender
    }

}
