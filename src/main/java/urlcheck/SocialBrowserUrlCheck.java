package urlcheck;

import androidx.annotation.NonNull;

import app.context.AppContext;
import app.errors.ExceptionReporter;

import com.lantavia.zenlavex.alerts.data.urls.LambadaSocialBrowserUrl;

import model.JsonModel;

import org.json.JSONException;
import org.json.JSONObject;

/** URL check request for a link opened from a social app's in-app browser. */
public class SocialBrowserUrlCheck extends JsonModel {
    public final LambadaSocialBrowserUrl browserUrl;
    public final boolean ipLog;

    public SocialBrowserUrlCheck(@NonNull final AppContext context, @NonNull final LambadaSocialBrowserUrl url, final boolean ipLog) {
        super(context, null, url, 1, url.getUuid(), false, null);
        this.browserUrl = url;
        this.ipLog = ipLog;
    }

    @Override
    @NonNull
    public JSONObject toJson() {
        final JSONObject json = super.toJson();
        try {
            json.put("label", browserUrl.getLabel());
            json.put("log", ipLog);
        } catch (final JSONException e) {
            ExceptionReporter.getInstance().handleException(e);
        }
        return json;
    }
}
