package host

import android.app.Activity
import android.app.assist.AssistStructure
import android.content.ComponentName
import android.content.Intent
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

/** J24: autofill, through the autofill service Android binds and the "loki_mobile_plugin" channel. */
@RunWith(RobolectricTestRunner::class)
class AutofillTest {
    private val channel = "loki_mobile_plugin"

    /** The view structure of another app's login form (username and password fields), as Android hands it over. */
    private fun loginForm(packageName: String, username: String = "", password: String = ""): FillContext {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val form = LinearLayout(activity)
        form.addView(EditText(activity).apply { setAutofillHints("username"); setText(username) })
        form.addView(EditText(activity).apply { setAutofillHints("password"); setText(password) })
        activity.setContentView(form)
        val structure = AssistStructure(activity, true, 0)
        AssistStructure::class.java.getDeclaredField("mActivityComponent").apply { isAccessible = true }
            .set(structure, ComponentName(packageName, "$packageName.LoginActivity"))
        return FillContext(1, structure, AutofillId(1))
    }

    private fun fill(host: Host, service: LokiAutofillService): FillResponse? {
        var response: FillResponse? = null
        val callback = FillCallback(object : IFillCallback.Stub() {
            override fun onCancellable(signal: android.os.ICancellationSignal?) {}
            override fun onSuccess(r: FillResponse?) { response = r }
            override fun onFailure(code: Int, message: CharSequence?) { host.log += "fill failure $message" }
        }, 1)
        service.onFillRequest(FillRequest(1, arrayListOf(loginForm("com.shop.app")), arrayListOf(), null, 0, null, null), CancellationSignal(), callback)
        val deadline = System.currentTimeMillis() + 5000
        while (response == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        return response
    }

    private fun values(response: FillResponse?) = response!!.datasets!!.map { it.fieldValues ?: emptyList<AutofillValue>() }

    @Test
    fun fillRequestForALoginFormAnswersTheCachedAccountAndTheAuthenticationDataset() {
        val host = Host()
        // A device with a screen lock or strong biometrics, which the service asks for before offering accounts
        Shadow.extract<ShadowBiometricManager>(host.context.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
        }
        val account = mapOf("name" to "Shop", "secret_id" to "s1", "username" to "ann", "password" to "pw", "urls" to listOf("https://shop.com"))
        assertEquals(Host.Reply("success", true), host.call(channel, "updateNativeCache", mapOf("data" to listOf(account))))
        Thread.sleep(200)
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
