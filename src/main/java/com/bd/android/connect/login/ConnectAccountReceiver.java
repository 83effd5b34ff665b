/*
 * Reacts to push broadcasts carrying the "com.lantavia.fcm.intent.RECEIVE" action, but only while
 * a user is logged in. It parses the extras into a payload and switches on its event type. Account
 * deletion and removal of this device both end in logoutAndBroadcast, which sends a device-removed
 * intent and then posts an InvalidCredentials event followed by a Logout event on the default
 * EventBus. An account change instead asks the login manager to reload user info, passing along
 * the old group type.
 */
package com.bd.android.connect.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.SharedUtils;
import com.bd.android.shared.eventbus.Events;

import connect.login.ConnectHelper;
import connect.login.ConnectLoginManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.greenrobot.eventbus.EventBus;

import push.BroadcastPayload;
import push.PayloadParser;

import org.json.JSONObject;

public class ConnectAccountReceiver extends BroadcastReceiver {
	public final void logoutAndBroadcast(Context context, String eventType) {
		Intent removeLaunchedReceiver = new Intent("com.bd.android.shared" + ".DEVICE_REMOVED");
		// Setting the package keeps the system-wide broadcast inside this app.
		removeLaunchedReceiver.setPackage(context.getPackageName());

		BDUtils.logToFirebase(SharedUtils.getCrashReporter(), eventType);

		// The same intent goes out both locally and through the system, so receivers registered
		// either way get it.
		LocalBroadcastManager.getInstance(context).sendBroadcast(removeLaunchedReceiver);
		context.sendBroadcast(removeLaunchedReceiver);

		// The credentials event carries the type upper-cased; a reason of "abc_def" is posted as
		// "ABC_DEF".
		Events.InvalidCredentials invalidCredentials =
			new Events.InvalidCredentials(eventType.toUpperCase());
		EventBus.getDefault().post(invalidCredentials);
		BDUtils.logDebugDebug("EVENTBUS", "ConnectAccountReceiver posted a " + eventType
			+ " event");

		// Notify logout
		Events.Logout logoutEvent = new Events.Logout();
		EventBus.getDefault().post(logoutEvent);
		BDUtils.logDebugDebug("EVENTBUS", "ConnectAccountReceiver posted a" +
			" Logout event");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null context or intent, or no logged-in user, makes the whole broadcast a no-op.
		if (context != null && intent != null && ConnectHelper.isLoggedIn()) {

			String action = intent.getAction();

			if (action != null && action.equals("com.lantavia.fcm.intent.RECEIVE")) {
				Bundle bundle = intent.getExtras();
				BroadcastPayload event = PayloadParser.parse(bundle);

				if (event != null) {
					String eventType = event.getEventType();
					BDUtils.logDebugDebug("ConnectAccountReceiver", "onReceive()" +
						" event " + event);

					JSONObject eventParams = event.getParams();
					BDUtils.logDebugDebug("ConnectAccountReceiver", "eventParams " +
						eventParams.toString());

					switch (eventType) {
						case "account_deleted":
							String reason = eventParams.optString("removal_reason");

							// optString gives "" when the key is absent, so the reason falls back
							// to "account_deleted" itself.
							if (TextUtils.isEmpty(reason)) {
								reason = eventType;
							}
							logoutAndBroadcast(context, reason);
							break;
						case "device_removed":
							String deviceId = eventParams.optString("device_id");

							// Removal events for other devices of the same account arrive here
							// too; only a device_id equal to this device's id logs out.
							if (!deviceId.equals(ConnectHelper.getDeviceId())) {
								BDUtils.logDebugDebug("ConnectAccountReceiver",
									"DeviceId removed: " + deviceId + " -> another device is " +
										"targeted. going to ignore this event!");
								return;
							}
							logoutAndBroadcast(context, eventType);
							break;
						case "account_changed":
							String oldGroupType = eventParams.optString("old_group_type");
							ConnectLoginManager.requireInstance().getUserInfoAsync(oldGroupType);
							break;
						// Any other event type is ignored.
						default:
					}
				}
			}
		}
	}
}
