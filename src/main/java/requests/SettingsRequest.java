package requests;

import androidx.annotation.NonNull;

import app.cloud3.RequestPayload;
import app.context.AppContext;
import app.errors.ExceptionReporter;
import app.tormedor.AppInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body of the scam-alert control-stage request: the install and session ids, the same keys the
 * URL checks send ("d", "v").
 */
public class SettingsRequest extends RequestPayload {
    public SettingsRequest(@NonNull AppContext context) {
        super(AppInfo.getInstance());
    }

    @NonNull
    @Override
    public byte[] getBody() {
        final JSONObject json = new JSONObject();
        try {
            json.put("d", this.installId);
            json.put("v", this.sessionId);
        } catch (final JSONException e) {
            ExceptionReporter.getInstance().handleException(e);
        }
        return json.toString().getBytes();
    }
}
