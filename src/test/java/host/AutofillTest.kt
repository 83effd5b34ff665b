package host

import android.app.Activity
import android.app.assist.AssistStructure
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.service.autofill.Dataset
import android.view.autofill.AutofillManager
import com.lantavia.loki_mobile_plugin.presentation.AuthenticationActivity
import org.robolectric.fakes.RoboIntentSender
import org.robolectric.shadows.ShadowBiometricPrompt
import android.hardware.biometrics.BiometricManager
import android.os.CancellationSignal
import android.provider.Settings
import android.service.autofill.FillCallback
import android.service.autofill.FillContext
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.IFillCallback
import android.service.autofill.ISaveCallback
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.view.View
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.widget.EditText
import android.widget.LinearLayout
import com.lantavia.loki_mobile_plugin.data.autofill.service.LokiAutofillService
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/** Autofill, through the autofill service Android binds and the "loki_mobile_plugin" channel. */
@RunWith(RobolectricTestRunner::class)
class AutofillTest {
    private val channel = "loki_mobile_plugin"

    /**
     * The view structure of another app's login form (username and password fields), as Android hands it over;
     * with other [hints], a form with one field for each.
     */
    private fun loginForm(packageName: String, username: String = "", password: String = "", hints: List<String> = listOf("username", "password")): FillContext {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The form's app is installed on the device.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName; applicationInfo = ApplicationInfo().apply { this.packageName = packageName } })
        val form = LinearLayout(activity)
        for ((hint, text) in hints.zip(listOf(username, password))) form.addView(EditText(activity).apply { setAutofillHints(hint); setText(text) })
        activity.setContentView(form)
        val structure = AssistStructure(activity, true, 0)
        AssistStructure::class.java.getDeclaredField("mActivityComponent").apply { isAccessible = true }
            .set(structure, ComponentName(packageName, "$packageName.LoginActivity"))
        return FillContext(1, structure, AutofillId(1))
    }

    private fun fill(host: Host, service: LokiAutofillService, form: FillContext = loginForm("com.shop.app")): FillResponse? {
        var response: FillResponse? = null
        val callback = FillCallback(object : IFillCallback.Stub() {
            override fun onCancellable(signal: android.os.ICancellationSignal?) {}
            override fun onSuccess(r: FillResponse?) { response = r }
            override fun onFailure(code: Int, message: CharSequence?) { host.log += "fill failure $message" }
        }, 1)
        service.onFillRequest(FillRequest(1, arrayListOf(form), arrayListOf(), null, 0, null, null), CancellationSignal(), callback)
        val deadline = System.currentTimeMillis() + 5000
        while (response == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        return response
    }

    private fun values(response: FillResponse?) = response!!.datasets!!.map { it.fieldValues ?: emptyList<AutofillValue>() }

    /** A device with a screen lock or strong biometrics (the service asks for them before offering accounts), and Shop's account in the cache. */
    private fun hostWithCachedAccount(): Host {
        val host = Host()
        Shadow.extract<ShadowBiometricManager>(host.context.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
        }
        val account = mapOf("name" to "Shop", "secret_id" to "s1", "username" to "ann", "password" to "pw", "urls" to listOf("https://shop.com"))
        assertEquals(Host.Reply("success", true), host.call(channel, "updateNativeCache", mapOf("data" to listOf(account))))
        Thread.sleep(200)
        return host
    }

    /** The intent Android starts when the user picks [dataset], which asks for authentication first. */
    private fun authenticationIntent(dataset: Dataset) = shadowOf((dataset.authentication as RoboIntentSender).pendingIntent).savedIntent

    private fun returnedValues(result: Intent?) =
        result!!.getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, Dataset::class.java)!!.fieldValues

    @Test
    fun fillRequestForALoginFormAnswersTheCachedAccountAndTheAuthenticationDataset() {
        val host = hostWithCachedAccount()
        val service = Robolectric.setupService(LokiAutofillService::class.java)

        val withAccount = values(fill(host, service))
        assertEquals(host.log.toString(), 2, withAccount.size)
        assertTrue(withAccount.toString(), listOf(AutofillValue.forText("ann"), AutofillValue.forText("pw")) in withAccount)

        assertEquals(Host.Reply("success", true), host.call(channel, "clearNativeCache"))
        // Only the authentication dataset (it opens the app) is left.
        val withoutAccount = values(fill(host, service))
        assertEquals(1, withoutAccount.size)
        assertTrue(withoutAccount.toString(), AutofillValue.forText("ann") !in withoutAccount.single())
    }

    @Test
    fun fillRequestForACardFormWithAndroidsStandardHintAnswersTheAuthenticationDataset() {
        val host = Host()
        // The field carries Android's own hint for a card number ("creditCardNumber").
        val response = fill(host, Robolectric.setupService(LokiAutofillService::class.java),
            loginForm("com.shop.app", hints = listOf(View.AUTOFILL_HINT_CREDIT_CARD_NUMBER)))
        assertTrue(host.log.toString(), response != null)
        assertEquals(1, values(response).size)
    }

    @Test
    fun authenticationReturnsTheChosenDatasetToAndroid() {
        val host = hostWithCachedAccount()
        val datasets = fill(host, Robolectric.setupService(LokiAutofillService::class.java))!!.datasets!!
        val pw = listOf(AutofillValue.forText("ann"), AutofillValue.forText("pw"))

        // The account's dataset: the authentication screen returns it once the user's biometrics pass.
        val screen = Robolectric.buildActivity(AuthenticationActivity::class.java, authenticationIntent(datasets.single { it.fieldValues == pw })).setup()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).resultCode)
        assertEquals(pw, returnedValues(shadowOf(screen.get()).resultIntent))

        // The authentication dataset opens the app, where Dart picks an account and calls autofill.
        val app = Host(authenticationIntent(datasets.single { it.fieldValues != pw }))
        assertEquals(Host.Reply("success", true), app.call(channel, "isInAutofillFlow"))
        assertEquals(Host.Reply("success", null), app.call(channel, "autofill",
            mapOf("website_password_title" to "Shop", "website_password_username" to "bob", "website_password_password" to "pw2")))
        assertEquals(Activity.RESULT_OK, shadowOf(app.activity).resultCode)
        assertEquals(listOf(AutofillValue.forText("bob"), AutofillValue.forText("pw2")), returnedValues(shadowOf(app.activity).resultIntent))
        assertEquals(Host.Reply("success", false), app.call(channel, "isInAutofillFlow"))

        // openBrowser opens the page and answers
        assertEquals(Host.Reply("success", null), app.call(channel, "openBrowser", mapOf("url" to "https://shop.com")))
        assertEquals("https://shop.com", shadowOf(app.context).nextStartedActivity.dataString)
    }

    @Test
    fun saveRequestStartsTheCaptureFlowAndTheChannelAnswers() {
        val host = Host()
        val service = Robolectric.setupService(LokiAutofillService::class.java)
        var saved = false
        val saveCallback = SaveCallback::class.java.getDeclaredConstructor(ISaveCallback::class.java).apply { isAccessible = true }
            .newInstance(object : ISaveCallback.Stub() {
                override fun onSuccess(sender: android.content.IntentSender?) { saved = true }
                override fun onFailure(message: CharSequence?) {}
            })
        service.onSaveRequest(SaveRequest(arrayListOf(loginForm("com.shop.app", "ann", "pw")), null, arrayListOf()), saveCallback)
        assertTrue(saved)
        val capture = shadowOf(host.context).nextStartedActivity
        assertEquals("com.lantavia.security.MainActivity", capture.component?.className)

        // The app opens with the capture intent: Dart reads the shared text and the captured fields.
        val app = Host(capture)
        assertEquals(Host.Reply("success", "autofill::com.shop.app::"), app.call(channel, "getSharedText"))
        val data = app.call(channel, "getFeatureData").value as Map<*, *>
        assertEquals("capture_data", data["feature"])
        assertEquals(listOf(mapOf("type" to "website_password_username", "data" to "ann"), mapOf("type" to "website_password_password", "data" to "pw")), data["data"])
        assertEquals(Host.Reply("success", false), app.call(channel, "isInAutofillFlow"))
        assertEquals(Host.Reply("success", null), app.call(channel, "captureInfoDone"))
        assertEquals(Host.Reply("success", null), app.call(channel, "getFeatureData"))

        // RFC 7914's second test vector
        assertEquals(Host.Reply("success", "fdbabe1c9d3472007856e7190d01e9fe7c6ad7cbc8237830e77376634b3731622eaf30d92e22a3886ff109279d9830dac727afb94a83ee6d8360cbdfa2cc0640"),
            app.call(channel, "computePasswordScrypt", mapOf("password" to "password", "salt" to "NaCl", "N" to 1024, "r" to 8, "p" to 16, "dkLen" to 64)))
        Settings.Secure.putString(app.context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        assertEquals(Host.Reply("success", "a1b2c3"), app.call(channel, "getDeviceId"))
        assertEquals(Host.Reply("success", true), app.call(channel, "isAutofillSupported"))
        assertEquals(Host.Reply("success", false), app.call(channel, "isAutofillEnabled"))

        // The autofill settings calls on the main channel
        app.call("evrovio_background_service", "startAndroidService", mapOf("permanentServiceNotificationSettings" to null))
        assertEquals("success", app.call("evrovio", "checkIsAutofillSupportedAndroid").kind)
        assertEquals(Host.Reply("success", false), app.call("evrovio", "checkIsAutofillServiceEnabled"))
        // Answered once the settings screen returns
        var answer: Any? = "none"
        FlutterEngineCache.getInstance().get(Host.BACKGROUND_ENGINE)!!.dartExecutor.invokeFromDart("evrovio", "requestSetAutofillServiceAndroid", null, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(code: String, message: String?, details: Any?) { answer = code }
            override fun notImplemented() { answer = "notImplemented" }
        })
        app.idle()
        assertEquals("none", answer)
        val settings = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, settings.intent.action)
        shadowOf(app.activity).receiveResult(settings.intent, Activity.RESULT_OK, null)
        app.idle()
        assertEquals(true, answer)
    }
}
