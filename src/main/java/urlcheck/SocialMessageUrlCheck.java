package urlcheck;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.errors.ExceptionReporter;

import com.lantavia.zenlavex.alerts.data.urls.LambadaSocialMessageUrl;

import java.util.UUID;

import model.JsonModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * URL check request for a link read from a chat message. A chat message has no id of its own, so
 * each request gets a new UUID.
 */
public class SocialMessageUrlCheck extends JsonModel {
    public final LambadaSocialMessageUrl messageUrl;
    public final boolean ipLog;

    public SocialMessageUrlCheck(@NonNull final AppContext context, @NonNull final LambadaSocialMessageUrl url, final boolean ipLog) {
        super(context,
              url.message.getSourcePackage(),
              url,
              url.message.getUrls().size(),
              UUID.randomUUID(),
              false,
              null);
        this.messageUrl = url;
        this.ipLog = ipLog;
    }

    @Override
    @NonNull
    public JSONObject toJson() {
        final JSONObject json = super.toJson();
        try {
            json.put("ts", messageUrl.message.getTimestamp());
            json.put("log", ipLog);
        } catch (final JSONException e) {
            ExceptionReporter.getInstance().handleException(e);
        }
        return json;
    }
}
