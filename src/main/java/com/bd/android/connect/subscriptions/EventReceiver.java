/*
 * Reacts to push broadcasts that carry a subscription-change event by asking SubscriptionManager
 * to recheck the subscription of the app the payload targets. Broadcasts with another action,
 * payloads that fail to parse or carry another event type, a missing app id, and ids containing
 * connect_mgmt end without a check.
 */
package com.bd.android.connect.subscriptions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bd.android.shared.BDUtils;

import push.BroadcastPayload;
import push.PayloadParser;

public class EventReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (context == null || intent == null) {
			return;
		}
		String intentAction = intent.getAction();
		// Only this push receive action is handled; an intent with any other action, or none, is
		// dropped here.
		if (intentAction == null || !intentAction.equals("com.lantavia.fcm.intent.RECEIVE")) {
			return;
		}

		boolean sendToAppId = false;
		BroadcastPayload receivedPayload;
		String strAppId = null;

		// Extract Payload
		Bundle data = intent.getExtras();
		receivedPayload = PayloadParser.parse(data);

		if (receivedPayload != null && receivedPayload.getEventType().equals("subscription_changed")) {
			strAppId = BDUtils.getTargetAppId(data);
			BDUtils.logDebugDebug("EventReceiver", "onReceive() appId: " + strAppId);

			//TODO is this really necessary ?
			if (strAppId != null && !strAppId.contains("connect_mgmt")) {
				// A null app id or one naming connect_mgmt leaves the flag false, so only the log
				// line below runs.
				sendToAppId = true;
			}

			if (sendToAppId) {
				BDUtils.logDebugDebug("EventReceiver", "Going to perform check subscription for appId: " + strAppId);
				// The force flag is set for this app id before the check, so the check that
				// follows already sees it.
				SubscriptionManager.getInstance().setForceFlag(true, strAppId);
				SubscriptionManager.getInstance().checkSubscription(true, null, strAppId);
			} else {
				BDUtils.logDebugDebug("EventReceiver", "Not going to perform check subscription for appId: " + strAppId);
			}
		}

	}
}
