package urlcheck;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.core.Environment2;
import app.errors.ExceptionReporter;

import com.lantavia.zenlavex.alerts.data.urls.LambadaNotificationUrl;

import model.JsonModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * URL check request for a link found in a notification: the common fields plus the encoded text
 * the link was found in.
 */
public class NotificationUrlCheck extends JsonModel {
    public final LambadaNotificationUrl notificationUrl;
    public final boolean ipLog;

    public NotificationUrlCheck(@NonNull final AppContext context, @NonNull final LambadaNotificationUrl url, final boolean ipLog) {
        super(context,
              url.source.getPackageName(),
              url,
              url.source.getLinkKeySet().size(),
              url.source.getUuid(),
              false,
              null);
        this.notificationUrl = url;
        this.ipLog = ipLog;
    }

    @Override
    @NonNull
    public JSONObject toJson() {
        final JSONObject json = super.toJson();
        try {
            if (notificationUrl.body != null) {
                json.put("msg", Environment2.requireInstance().xorEncode(notificationUrl.body, tag));
            }
            json.put("log", ipLog);
        } catch (final JSONException e) {
            ExceptionReporter.getInstance().handleException(e);
        }
        return json;
    }
}
