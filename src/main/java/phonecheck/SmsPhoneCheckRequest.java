package phonecheck;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.context.AppContext;
import app.core.Environment2;
import app.errors.ExceptionReporter;

import com.lantavia.zenlavex.cloudcom.SmsClusteringResponse;

import org.json.JSONException;
import org.json.JSONObject;

import sms.SmsEvent;

/**
 * Phone check for the sender of an SMS: adds the message direction, its encoded body and the
 * status code of the alert's clustering details.
 */
public class SmsPhoneCheckRequest extends PhoneCheckRequest {
    public final SmsEvent sms;
    @Nullable
    public final SmsClusteringResponse details;

    public SmsPhoneCheckRequest(@NonNull final AppContext context,
                                @NonNull final SmsEvent sms,
                                @Nullable final SmsClusteringResponse details,
                                final boolean ipLog) {
        super(context, sms.address, ipLog);
        this.sms = sms;
        this.details = details;
    }

    @NonNull
    @Override
    public JSONObject toJson() {
        final JSONObject json = super.toJson();
        try {
            json.put("type", sms.getType());
            json.put("msg", Environment2.requireInstance().xorEncode(sms.getBody(), tag));
            if (details != null) {
                json.put("status_code", details.getStatusCode());
            }
        } catch (final JSONException e) {
            ExceptionReporter.getInstance().handleException(e);
        }
        return json;
    }
}
