package com.lantavia.lambada.shared.sms.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.support2.Bootstrap;
import app.errors.ExceptionReporter;
import app.logging.LmbLogger;

import app.alerts.SmsBroadcastManager;
import sms.SmsMessage2;

import java.util.Date;

/**
 * Builds one message from a received SMS and dispatches it. Does nothing while SmsBroadcastManager
 * is disabled.
 */
public class LambadaSmsBroadcastReceiver extends BroadcastReceiver {

    public final LmbLogger registry;
    public final String tag;

    public LambadaSmsBroadcastReceiver() {
        registry = LmbLogger.getInstance();
        tag = registry.getTag(this);
    }

    /**
     * If the format extra is present, the PDU is parsed in that format; otherwise the
     * single-argument overload is used. The result can be null for a PDU that fails to parse.
     */
    public final SmsMessage createSmsMessage(@NonNull byte[] pdu, String format) {
        SmsMessage message;

        if (format != null) {
            message = SmsMessage.createFromPdu(pdu, format);
        } else {
            message = SmsMessage.createFromPdu(pdu);
        }

        return message;
    }

    /**
     * The sender is taken from the first part that parsed, and is null only if none did.
     */
    public final String getSender(@NonNull SmsMessage[] messages) {
        for (SmsMessage message : messages) {
            if (message != null) {
                return message.getOriginatingAddress();
            }
        }

        return null;
    }

    /**
     * A long SMS arrives as several PDUs. Bodies are joined in PDU order, and parts that failed to
     * parse are skipped.
     */
    @NonNull
    public final String getMessageText(@NonNull SmsMessage[] messages) {
        StringBuilder stringBuilder = new StringBuilder();

        for (SmsMessage message : messages) {
            if (message != null) {
                stringBuilder.append(message.getMessageBody());
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Returns null only when no PDU parsed. Otherwise the array keeps the input length, with nulls
     * for failed parts, e.g. three PDUs with a bad middle one give [m, null, m].
     */
    public final SmsMessage[] createMessages(@NonNull Object pdus[], String format) {
        boolean messageFound = false;
        SmsMessage[] smsMessages = new SmsMessage[pdus.length];

        for (int i = 0; i < pdus.length; i++) {
            smsMessages[i] = createSmsMessage((byte[]) pdus[i], format);

            if (smsMessages[i] != null) {
                messageFound = true;
            }
        }

        if (!messageFound) {
            return null;
        }

        return smsMessages;
    }

    public final void handleSms(@NonNull Intent intent) {
        BaseBundle extras = intent.getExtras();

        if (extras != null) {
            // "pdus" and "format" are the SMS_RECEIVED extras. A missing or empty array means
            // there is nothing to dispatch.
            Object[] pdus = (Object[]) extras.get("pdus");
            if (pdus == null || pdus.length == 0) {
                return;
            }

            String format = extras.getString("format");
            SmsMessage[] messages = createMessages(pdus, format);

            if (messages == null) {
                // The format, null if absent, is the message, so the report shows which format
                // failed to parse.
                ExceptionReporter.getInstance().handleException(new IllegalStateException(format));
                return;
            }

            // -1 marks an unknown SIM slot when the extra is absent.
            int slotId = -1;

            Integer slot = (Integer) extras.get("android.telephony.extra.SLOT_INDEX");
            if (slot != null) {
                slotId = slot;
            }

            // The date is the time of receipt as formatted by Date.toString, not a time read from
            // the PDU.
            SmsMessage2 smsMessage = new SmsMessage2(
                    AppContext.requireInstance(),
                    getSender(messages),
                    getMessageText(messages),
                    new Date().toString(),
                    1, 0, slotId);

            SmsBroadcastManager.dispatch(smsMessage);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This check runs before Bootstrap, so while dispatch is disabled the receiver does no
        // startup work.
        if (!SmsBroadcastManager.isEnabled()) {
            return;
        }

        Bootstrap.start(context);

        if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            handleSms(intent);
        }
    }
}
