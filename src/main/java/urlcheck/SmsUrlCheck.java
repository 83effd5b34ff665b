package urlcheck;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.core.Environment2;
import app.errors.ExceptionReporter;

import com.lantavia.zenlavex.alerts.data.urls.LambadaSmsUrl;

import model.JsonModel;

import org.json.JSONException;
import org.json.JSONObject;

/** URL check request for a link found in an SMS: the common fields plus the encoded body. */
public class SmsUrlCheck extends JsonModel {
    public final LambadaSmsUrl smsUrl;
    public final boolean ipLog;

    public SmsUrlCheck(@NonNull final AppContext context, @NonNull final LambadaSmsUrl url, final boolean ipLog) {
        super(context,
              url.message.getSourcePackage(),
              url,
              url.message.getMessageCount(),
              url.message.getUuid(),
              false,
              url.message.getMsgType());
        this.smsUrl = url;
        this.ipLog = ipLog;
    }

    @Override
    @NonNull
    public JSONObject toJson() {
        final JSONObject json = super.toJson();
        try {
            json.put("msg", Environment2.requireInstance().xorEncode(smsUrl.message.getBody(), tag));
            json.put("log", ipLog);
        } catch (final JSONException e) {
            ExceptionReporter.getInstance().handleException(e);
        }
        return json;
    }
}
