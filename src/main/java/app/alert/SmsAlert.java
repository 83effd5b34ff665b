package app.alert;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.core.Environment2;
import app.errors.ExceptionReporter;

import sms.SmsMessage2;

import com.lantavia.zenlavex.alerts.data.urls.LambadaUrl;

import org.json.JSONException;
import org.json.JSONObject;

public final class SmsAlert extends BaseAlert {

    public final SmsMessage2 message;
    public final boolean includeSender;

    public SmsAlert(@NonNull final AppContext context,
                    @NonNull final String alertId,
                    @NonNull final SmsMessage2 message,
                    @NonNull final LambadaUrl url,
                    final boolean includeSender,
                    final boolean rcs,
                    final boolean msgGenerated) {
        // Uses the nine-argument base constructor so the message type is kept. The argument order
        // here is rcs, then generated.
        super(context, alertId,
              message.getUuid(),
              message.getSourcePackage(),
              url,
              message.getParts().size(),
              rcs,
              msgGenerated,
              message.getMsgType());
        this.message = message;
        this.includeSender = includeSender;
    }

    @Override
    @NonNull
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            final Environment2 utils = Environment2.requireInstance();
            json.put("msg", utils.xorEncode(message.getBody(), tag));
            // The phone number and country code are sent only when includeSender is set. The body
            // is always sent.
            if (includeSender) {
                json = putPhoneInfo(json, message.getAddress(), message.getCountryCode());
            }

            final JSONObject sms = new JSONObject();
            // Only notification type 2 gives is_notif true. Every other value gives false.
            final boolean isNotif = message.getNotifType() == 2;
            sms.put("is_notif", isNotif);
            json.put("sms", sms);
        } catch (final JSONException e) {
            ExceptionReporter.getInstance().handleException(e);
        }

        return json;
    }
}
