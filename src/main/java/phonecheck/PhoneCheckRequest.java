package phonecheck;

import androidx.annotation.NonNull;

import app.cloud3.RequestPayload;
import app.context.AppContext;
import app.core.Environment2;
import app.errors.ExceptionReporter;
import app.tormedor.AppInfo;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request body of a phone-number check: the install and session ids and the number, xor-encoded
 * with tag, a per-request UUID the body carries as "uuid".
 */
public abstract class PhoneCheckRequest extends RequestPayload {
    public final AppContext context;
    @NonNull
    public final String number;
    public final boolean ipLog;
    @NonNull
    public final String tag = UUID.randomUUID().toString();

    public PhoneCheckRequest(@NonNull final AppContext context, @NonNull final String number, final boolean ipLog) {
        super(AppInfo.getInstance());
        this.context = context;
        this.number = number;
        this.ipLog = ipLog;
    }

    @NonNull
    @Override
    public byte[] getBody() {
        return toJson().toString().getBytes();
    }

    @NonNull
    public JSONObject toJson() {
        final JSONObject json = new JSONObject();
        try {
            json.put("d", this.installId);
            json.put("v", this.sessionId);
            json.put("uuid", this.tag);
            json.put("nr", Environment2.requireInstance().xorEncode(number, tag));
            json.put("log", ipLog);
        } catch (final JSONException e) {
            ExceptionReporter.getInstance().handleException(e);
        }
        return json;
    }

    @NonNull
    @Override
    public String toString() {
        return toJson().toString();
    }
}
