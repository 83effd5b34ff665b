package app.alerts;

import sms.SmsMessage2;

/** Hears each SMS that SmsBroadcastManager dispatches. */
public interface SmsCallback {
    void onSmsReceived(SmsMessage2 message);
}
