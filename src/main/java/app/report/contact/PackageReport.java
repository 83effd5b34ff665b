package app.report.contact;

import androidx.annotation.NonNull;

import app.cloud3.RequestPayload;
import app.errors.ExceptionReporter;
import app.tormedor.AppInfo;

import org.json.JSONException;
import org.json.JSONObject;

/** A chat report sent to the chat submit endpoint: the install and session ids plus the report. */
public abstract class PackageReport extends RequestPayload {
    public PackageReport() {
        super(AppInfo.getInstance());
    }

    /** Adds the report's own fields. */
    public abstract void putFields(@NonNull JSONObject json) throws JSONException;

    @NonNull
    public JSONObject toJson() {
        final JSONObject json = new JSONObject();
        try {
            json.put("d", installId);
            json.put("v", sessionId);
            putFields(json);
        } catch (JSONException e) {
            ExceptionReporter.getInstance().handleException(e);
        }
        return json;
    }

    @NonNull
    @Override
    public byte[] getBody() {
        return toJson().toString().getBytes();
    }
}
