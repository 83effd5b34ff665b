package host

import android.Manifest
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.Telephony
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telecom.ParcelableCall
import android.telephony.TelephonyManager
import app.alerts.SmsBroadcastManager
import app.alerts.SmsCallback
import app.screening.CallMonitor
import com.android.internal.telecom.ICallScreeningAdapter
import com.android.internal.telecom.ICallScreeningService
import com.lantavia.lambada.shared.phone.ScreeningService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import sms.SmsMessage2

/**
 * The call watch (phone state, call screening) and the SMS inbox observer, as Android delivers them. One method:
 * CallMonitor, the SMS listeners and the app context are process singletons a second method would find already set.
 */
@RunWith(RobolectricTestRunner::class)
class CallsAndSmsWatchTest {
    @Test
    fun phoneStateAndScreenedCallsReachCallMonitorAndANewInboxSmsReachesTheListenersOnce() {
        val host = Host()
        shadowOf(host.context).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS)

        // A ringing call as Android broadcasts it: CallMonitor tracks it and starts listening to the call state.
        host.context.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).setPackage(host.context.packageName)
            .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
            .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+15551234567"))
        host.idle()
        val tracker = ReflectionHelpers.getField<Any>(CallMonitor.getInstance(), "stateTracker")
        assertEquals("+15551234567", ReflectionHelpers.getField<String>(tracker, "ringingCallId"))
        // The phone state listener CallMonitor registered hears the next call ring.
        shadowOf(host.context.getSystemService(TelephonyManager::class.java)).setCallState(TelephonyManager.CALL_STATE_RINGING, "+15559876543")
        assertEquals("+15559876543", ReflectionHelpers.getField<String>(tracker, "ringingCallId"))

        // Telecom binds the screening service and hands it a ringing call: the call gets an answer (allowed).
        val binder = Robolectric.buildService(ScreeningService::class.java).create().get().onBind(Intent(CallScreeningService.SERVICE_INTERFACE))
        val answers = mutableListOf<CallScreeningService.ParcelableCallResponse>()
        ICallScreeningService.Stub.asInterface(binder).screenCall(object : ICallScreeningAdapter.Stub() {
            override fun onScreeningResponse(callId: String, component: ComponentName, response: CallScreeningService.ParcelableCallResponse) {
                answers += response
            }
        }, ParcelableCall.ParcelableCallBuilder().setId("call-2").setState(Call.STATE_RINGING)
            .setHandle(Uri.fromParts("tel", "+15557654321", null)).setCallDirection(Call.Details.DIRECTION_INCOMING)
            .setCannedSmsResponses(emptyList()).setChildCallIds(emptyList()).setConferenceableCallIds(emptyList()).createParcelableCall())
        host.idle()
        assertEquals(1, answers.size)
        assertFalse(answers[0].shouldDisallowCall() || answers[0].shouldRejectCall())

        // An SMS listener comes: the inbox observer starts; a new SMS in the inbox (whose provider tells of it twice) reaches it once.
        Robolectric.setupContentProvider(SmsProviderStandIn::class.java, "sms")
        val received = mutableListOf<SmsMessage2>()
        val listener = SmsCallback { received += it }
        SmsBroadcastManager.register(host.context, listener)
        host.idle()
        assertTrue(host.log.toString(), "service com.lantavia.lambada.shared.sms.logic.LambadaSmsService null" in host.log)
        Thread.sleep(500) // the observer's store of known messages loads on its own thread
        host.context.contentResolver.insert(Telephony.Sms.Inbox.CONTENT_URI,
            ContentValues().apply { put("address", "+15550001111"); put("body", "Your code is 1234") })
        host.waitFor(5000) { received.isNotEmpty() }
        Thread.sleep(1000); host.idle()
        assertEquals(listOf("Your code is 1234"), received.map { it.body })
        SmsBroadcastManager.unregister(host.context, listener)
    }
}

/** Android's SMS provider as the inbox observer reads it: the messages newest first, and its change notices on insert. */
class SmsProviderStandIn : ContentProvider() {
    private val rows = mutableListOf<Array<Any?>>()

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
        MatrixCursor(arrayOf("_id", "address", "body", "date", "type", "protocol")).apply { rows.reversed().forEach { addRow(it) } }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = rows.size + 1L
        rows += arrayOf<Any?>(id, values!!.getAsString("address"), values.getAsString("body"), System.currentTimeMillis().toString(), "1", "0")
        val row = ContentUris.withAppendedId(uri, id)
        context!!.contentResolver.notifyChange(row, null)
        context!!.contentResolver.notifyChange(Telephony.Sms.CONTENT_URI, null)
        return row
    }

    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
